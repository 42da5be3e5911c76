/*
 * Turns a YAML resource into a flat Spring property source by loading it through
 * YamlPropertiesFactoryBean and wrapping the resulting Properties.
 */
package com.ai.ipu.dfs.config;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

/**
 * 
 * 读取yml配置文件，多层配置项展开为ipu.fastdfs.connection_pool.enabled的形式
 *
 */
public class YamlPropertySourceFactory implements PropertySourceFactory {

	@Override
	public PropertySource<?> createPropertySource(String name, EncodedResource encodedResource) throws IOException {
		Resource resource = encodedResource.getResource();
		// A missing file raises FileNotFoundException here instead of producing an empty property
		// source.
		if (!resource.exists()) {
			throw new FileNotFoundException(resource.getDescription());// 由ignoreResourceNotFound忽略
		}
		YamlPropertiesFactoryBean factory = new YamlPropertiesFactoryBean();
		// Only this one resource is parsed, so each source maps to exactly one YAML file.
		factory.setResources(resource);
		// When no name is given, the resource description is used so the source still has a
		// non-null name.
		return new PropertiesPropertySource(name != null ? name : resource.getDescription(), factory.getObject());
	}
}
