/*
 * These tests start a Spring annotation context that scans com.ai.ipu.dfs and check how FastDFS
 * tracker and connection settings reach the static getters of IpuFastdfsUtil. They also check that
 * an empty tracker setting raises IpuException and that a tracker address with nothing listening
 * makes an upload fail with MyException. Some tests set the ipu.fastdfs.trackerServers system
 * property to steer the context, and the property is cleared after each test.
 */
package com.ai.ipu.dfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.dfs.config.IpuFastdfsYml;
import com.ai.ipu.dfs.fastdfs.IpuCacheFastDfs;
import com.ai.ipu.dfs.fastdfs.IpuFastDfs;
import com.ai.ipu.dfs.util.IpuFastdfsUtil;

import java.net.ServerSocket;

import org.csource.common.MyException;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class IpuFastdfsSettingsTest {

	@After
	public void clearTracker() {
		System.clearProperty("ipu.fastdfs.trackerServers");
	}

	@Test
	public void settingsFromPropertiesAndYmlReachTheUtil() throws Exception {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.ipu.dfs")) {
			assertEquals("127.0.0.1:22122", IpuFastdfsUtil.getTrackerServers());
			assertEquals("UTF-8", IpuFastdfsUtil.getCharset());
			assertEquals("ipuCacheFastDfs", IpuFastdfsUtil.getConnName());
			assertEquals("5", IpuFastdfsUtil.getConnectTimeoutInSeconds());
			assertEquals("true", IpuFastdfsUtil.getConnectionPoolEnabled());
			assertEquals("500", IpuFastdfsUtil.getConnectionPoolMaxCountPerEntry());

			assertTrue(context.getBean("ipuCacheFastDfs") instanceof IpuCacheFastDfs);
			assertTrue(context.getBean("ipuFastDfs") instanceof IpuFastDfs);
			// The two beans are of different kinds: ipuFastDfs is not an IpuCacheFastDfs, so it
			// skips the caching behaviour.
			assertFalse(context.getBean("ipuFastDfs") instanceof IpuCacheFastDfs);

			// set in application.properties only
			context.getBean(IpuFastdfsUtil.class).setIpuFastdfsYml(new IpuFastdfsYml());
			assertEquals("127.0.0.1:22122", IpuFastdfsUtil.getTrackerServers());
			assertEquals("UTF-8", IpuFastdfsUtil.getCharset());
			assertEquals("ipuCacheFastDfs", IpuFastdfsUtil.getConnName());
		}
	}

	@Test
	public void noTrackerSettingThrows() throws Exception {
		// The property is empty rather than absent. The message below is matched in full, so a
		// change to the library's text breaks this test.
		System.setProperty("ipu.fastdfs.trackerServers", "");
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.ipu.dfs")) {
			IpuFastdfsUtil.getTrackerServers();
			fail();
		} catch (IpuException e) {
			assertEquals("请在application.yml或application.properties里配置FastDfs的TrackerServer的ip及port!", e.getMessage());
		}
	}

	@Test
	public void noTrackerListeningFails() throws Exception {
		// Port 0 makes the OS pick a free port. Closing the socket right away leaves that port
		// with no listener.
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("ipu.fastdfs.trackerServers", "127.0.0.1:" + free.getLocalPort());
		}
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.ipu.dfs")) {
			IIpuFastDfs fastDfs = context.getBean("ipuFastDfs", IIpuFastDfs.class);
			// close() drops the shared storage client (see closeDropsTheStorageClient in
			// IpuFastDfsTest), so the upload has to open a new connection to the dead tracker
			// address.
			fastDfs.close();
			fastDfs.uploadFile("abc".getBytes(), "txt");
			fail();
		} catch (MyException e) {
			// connection refused
		} finally {
			// Runs even when fail() or another exception ends the test, so factory state built
			// against the dead port is not carried into later tests.
			FastDfsFactory.close();
		}
	}
}
