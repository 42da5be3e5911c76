/* Stand-in for the IPU framework (com.ai.ipu.basic): a marker annotation. */
package com.ai.ipu.basic.doc;

public @interface NonJavaDoc {
}
