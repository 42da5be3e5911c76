/*
 * Starts one in-memory FastDfsServer on a free loopback port for the whole class and builds the
 * Spring context against it. Each test then calls both beans. ipuFastDfs is addressed by group and
 * FastDFS remote name, while ipuCacheFastDfs is addressed by the local path it uploaded, whose
 * remote name it keeps in a cache. The server, the context and the stored files are shared by all
 * tests, so each test uploads its own file instead of relying on another test's upload.
 */
package com.ai.ipu.dfs.fastdfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.dfs.FastDfsFactory;
import com.ai.ipu.dfs.IIpuFastDfs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.csource.common.NameValuePair;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.StorageClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import fastdfs.FastDfsServer;

public class IpuFastDfsTest {
	/**
	 * One temporary folder serves the whole class, and newFile throws when the name already
	 * exists, so every test uses a file name of its own.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static final byte[] CONTENT = "hello fastdfs".getBytes();

	static FastDfsServer server;
	static AnnotationConfigApplicationContext context;
	static IIpuFastDfs fastDfs;
	static IIpuFastDfs cacheFastDfs;

	/**
	 * CRC32.getValue gives an unsigned 32-bit value in a long, and the cast keeps the low 32 bits
	 * to match FileInfo.getCrc32. For example, 4294967295L becomes -1.
	 */
	private static int contentCrc32() {
		CRC32 crc32 = new CRC32();
		crc32.update(CONTENT);
		return (int) crc32.getValue();
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the OS choose a free port. start() launches a daemon accept thread and
		// returns the same server.
		server = new FastDfsServer(0).start();
		// Must be set before the context is created on the next line so the beans point at this
		// server's port.
		System.setProperty("ipu.fastdfs.trackerServers", "127.0.0.1:" + server.getPort());
		context = new AnnotationConfigApplicationContext("com.ai.ipu.dfs");
		fastDfs = context.getBean("ipuFastDfs", IIpuFastDfs.class);
		cacheFastDfs = context.getBean("ipuCacheFastDfs", IIpuFastDfs.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Drops the cached storage client first, while the server is still up, before the context
		// and server are closed.
		fastDfs.close();
		context.close();
		server.close();
		System.clearProperty("ipu.fastdfs.trackerServers");
	}

	@Test
	public void uploadBytes() throws Exception {
		Map<String, String> result = fastDfs.uploadFile(CONTENT, "txt", new NameValuePair[] { new NameValuePair("author", "ipu") });
		assertEquals("group1", result.get("group"));
		assertTrue(result.get("remoteFileName"), result.get("remoteFileName").matches("M00/\\w\\w/\\w\\w/[\\w-]{30}\\.txt"));
		assertEquals("txt", result.get("fileExtName"));
		assertEquals(MD5.hexDigest(CONTENT), result.get("fastDfsMd5"));
		try {
			// The space is outside the characters the server accepts in an extension, so it
			// answers with status 22, which ends up in the message.
			fastDfs.uploadFile(CONTENT, "t t");
			fail();
		} catch (IpuException e) {
			assertEquals("上传文件出错：22", e.getMessage());
		}
	}

	@Test
	public void uploadLocalFile() throws Exception {
		// The extension png is taken from the local file name.
		File file = folder.newFile("picture.png");
		Files.write(file.toPath(), CONTENT);
		Map<String, String> result = fastDfs.uploadFile(file.getPath());
		assertEquals("png", result.get("fileExtName"));
		assertTrue(result.get("remoteFileName").endsWith(".png"));
		assertEquals(MD5.hexDigest(CONTENT), result.get("fastDfsMd5"));
	}

	@Test
	public void download() throws Exception {
		String remote = fastDfs.uploadFile(CONTENT, "txt").get("remoteFileName");
		assertArrayEquals(CONTENT, fastDfs.downloadFile("group1", remote));

		File local = new File(folder.getRoot(), "downloaded.txt");
		fastDfs.downloadFileByName("group1", remote, local.getPath());
		assertArrayEquals(CONTENT, Files.readAllBytes(local.toPath()));
		try {
			// The server answers status 2 for an unknown name, and downloadFileByName wraps it in
			// IpuException. Compare delete(), where downloadFile gives null instead.
			fastDfs.downloadFileByName("group1", "M00/00/00/missing.txt", local.getPath());
			fail();
		} catch (IpuException e) {
			assertEquals("下载文件出错：2", e.getMessage());
		}
	}

	@Test
	public void fileInfoAndExistence() throws Exception {
		String remote = fastDfs.uploadFile(CONTENT, "txt").get("remoteFileName");
		FileInfo info = fastDfs.getFileInfo("group1", remote);
		assertEquals(CONTENT.length, info.getFileSize());
		assertEquals(contentCrc32(), info.getCrc32());
		assertEquals("127.0.0.1", info.getSourceIpAddr());
		assertTrue(fastDfs.isExist("group1", remote));
		// A name not in FastDFS form gives false rather than an exception.
		assertFalse(fastDfs.isExist("group1", "not-a-fastdfs-name.txt"));
	}

	@Test
	public void downloadUrl() throws Exception {
		// The name was never uploaded. The expected URL has the tracker host with no port, then
		// the group and the remote name.
		assertEquals("http://127.0.0.1/group1/M00/00/00/a.txt", fastDfs.getDownloadUrl("group1", "M00/00/00/a.txt"));
	}

	@Test
	public void delete() throws Exception {
		String remote = fastDfs.uploadFile(CONTENT, "txt").get("remoteFileName");
		fastDfs.deleteFile("group1", remote);
		// For a deleted file, downloadFile returns null, while a second deleteFile throws with the
		// server's status 2.
		assertNull(fastDfs.downloadFile("group1", remote));
		try {
			fastDfs.deleteFile("group1", remote);
			fail();
		} catch (IpuException e) {
			assertEquals("删除文件出错：2", e.getMessage());
		}
	}

	@Test
	public void groupsAndStorages() throws Exception {
		assertEquals(Arrays.asList("group1"), fastDfs.takeGroupNames());
		// Each group map is cut down to the requested keys, hence a size of 2.
		List<Map<String, Object>> groups = fastDfs.takeGroupStats(Arrays.asList("groupName", "activeCount"));
		assertEquals(1, groups.size());
		assertEquals(2, groups.get(0).size());
		assertEquals(1, groups.get(0).get("activeCount"));
		assertTrue((Long) fastDfs.takeGroups().get(0).get("totalMB") > 0);

		List<Map<String, Object>> storages = fastDfs.takeStorageServers();
		assertEquals(1, storages.size());
		Map<String, Object> storage = storages.get(0);
		assertEquals("ACTIVE", storage.get("status"));
		assertEquals("127.0.0.1", storage.get("ipAddr"));
		assertEquals(server.getPort(), storage.get("storagePort"));
		assertTrue(((String) storage.get("joinTime")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(1, storage.get("storage"));
	}

	@Test
	public void typeByName() throws Exception {
		// The extension keeps its leading dot, and the content type is looked up from the name
		// alone.
		assertEquals(".png", fastDfs.getFileExtension("a.png"));
		assertEquals("image/png", fastDfs.takeContentType("a.png"));
	}

	@Test
	public void closeDropsTheStorageClient() throws Exception {
		StorageClient client = FastDfsFactory.takeStorageClient();
		// The client is cached across calls until close() drops it.
		assertSame(client, FastDfsFactory.takeStorageClient());
		fastDfs.close();
		assertNotSame(client, FastDfsFactory.takeStorageClient());
	}

	/** ipuCacheFastDfs: uploads a local file, the other jobs take the local file name */
	private static String uploadedLocalFile(String name) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), CONTENT);
		// The cache bean stores the remote handle under the local path. That path, not a remote
		// name, is what the other cache calls take.
		cacheFastDfs.uploadFile(file.getPath(), new NameValuePair[] { new NameValuePair("author", "ipu") });
		return file.getPath();
	}

	@Test
	public void cacheDownload() throws Exception {
		String local = uploadedLocalFile("cache-download.txt");
		// The local path is resolved through the cache to the uploaded remote file.
		assertArrayEquals(CONTENT, cacheFastDfs.downloadFile("group1", local));
	}

	@Test
	public void cacheDownloadByName() throws Exception {
		String local = uploadedLocalFile("cache-download-by-name.txt");
		File copy = new File(folder.getRoot(), "copy.txt");
		cacheFastDfs.downloadFileByName("group1", local, copy.getPath());
		assertArrayEquals(CONTENT, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void cacheFileInfoAndExistence() throws Exception {
		String local = uploadedLocalFile("cache-info.txt");
		FileInfo info = cacheFastDfs.getFileInfo("group1", local);
		assertEquals(CONTENT.length, info.getFileSize());
		assertEquals(contentCrc32(), info.getCrc32());
		assertTrue(cacheFastDfs.isExist("group1", local));
	}

	@Test
	public void cacheDownloadUrl() throws Exception {
		String local = uploadedLocalFile("cache-url.txt");
		// The URL is built from the cached remote name, never from the local path.
		assertTrue(cacheFastDfs.getDownloadUrl("group1", local).matches("http://127\\.0\\.0\\.1/group1/M00/\\w\\w/\\w\\w/[\\w-]{30}\\.txt"));
	}

	@Test
	public void cacheDelete() throws Exception {
		String local = uploadedLocalFile("cache-delete.txt");
		cacheFastDfs.deleteFile("group1", local);
		// The test expects null, not the cache-miss IpuException seen in
		// cacheNeverUploadedNameThrows, so the cached handle is still found after the delete.
		assertNull(cacheFastDfs.downloadFile("group1", local));
	}

	@Test
	public void cacheNeverUploadedNameThrows() throws Exception {
		try {
			// Nothing was uploaded from this path, so the cache lookup misses before any server
			// call.
			cacheFastDfs.downloadFile("group1", "never-uploaded.txt");
			fail();
		} catch (IpuException e) {
			assertEquals("无法从缓存中获取上传文件的fastdfs的句柄", e.getMessage());
		}
	}
}
