/*
 * Lets callers address files by the name they uploaded from instead of by the FastDFS remote name.
 * The path-based upload stores the remote name in a cache under a key built from the group and an
 * MD5 of the local file name. Every other override rebuilds the same key, reads the remote name
 * back, and then calls the superclass with it. A file must therefore be uploaded through this
 * class, with the same group and the exact same name string, before it can be found. Each cache
 * access takes a cache from CacheFactory and closes it in a finally block.
 */
package com.ai.ipu.dfs.fastdfs;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.util.IpuCacheUtil;
import com.ai.ipu.dfs.util.IpuFastdfsConstance;

import java.util.Map;

import org.csource.common.NameValuePair;
import org.csource.fastdfs.FileInfo;
import org.jsoup.helper.StringUtil;

/**
 * 
 * 带缓存的FastDfs操作实现
 *
 */
public class IpuCacheFastDfs extends IpuFastDfs {

	/**
	 * 文件上传接口
	 * 
	 * @param localFilename
	 *            文件本地地址
	 * @param metaList
	 *            meta信息
	 * @return Map 上传信息
	 * @throws Exception
	 *             e
	 */
	@Override
	public Map<String, String> uploadFile(String localFilename, NameValuePair[] metaList) throws Exception {
		// The upload runs first; if it throws, nothing is cached.
		Map<String, String> results = super.uploadFile(localFilename, metaList);
		String remoteFileName = results.get(IpuFastdfsConstance.FileInfo.REMOTE_FILE_NAME);
		String groupName = results.get(IpuFastdfsConstance.FileInfo.GROUP);

		// For example, group "group1" and file "/tmp/a.txt" give the key prefix + "group1:" + hex
		// MD5 of "/tmp/a.txt". A different spelling of the same path, such as "/tmp/./a.txt",
		// hashes to a different key.
		String cacheFileKey = IpuFastdfsConstance.FASTDFS_CACHE_PREFIX + groupName + ":" + MD5.hexDigest(localFilename);// 上传响应标示

		ICache cache = null;
		try {
			cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
			cache.put(cacheFileKey, remoteFileName);
		} finally {
			if (cache != null) {
				cache.close();
			}
		}
		return results;
	}

	/**
	 * 删除文件
	 * 
	 * @param groupName
	 *            组名称
	 * @param localFilename
	 *            本地文件名
	 * @throws Exception
	 *             e
	 */
	@Override
	public void deleteFile(String groupName, String localFilename) throws Exception {
		// Here the second argument is the name used at upload, not a FastDFS remote name, and it
		// is hashed into the same key form used by uploadFile.
		String cacheFileKey = IpuFastdfsConstance.FASTDFS_CACHE_PREFIX + groupName + ":" + MD5.hexDigest(localFilename);

		String remoteFilename = null;
		ICache cache = null;
		try {
			cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
			remoteFilename = (String) cache.get(cacheFileKey);
		} finally {
			if (cache != null) {
				cache.close();
			}
		}

		// A blank value covers both a missing key and an empty stored name. The exception is
		// thrown before any FastDFS call is made.
		if (StringUtil.isBlank(remoteFilename)) {
			throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
		}
		super.deleteFile(groupName, remoteFilename);
	}
	
	/**
	 * 获取文件的下载路径
	 * 
	 * @param groupName
	 *            组名称
	 * @param localFilename
	 *            本地文件名
	 * @return String 下载路径
	 * @throws Exception e
	 */
	@Override
	public String getDownloadUrl(String groupName, String localFilename) throws Exception {
		String cacheFileKey = IpuFastdfsConstance.FASTDFS_CACHE_PREFIX + groupName + ":" + MD5.hexDigest(localFilename);

		String remoteFilename = null;
		ICache cache = null;
		try {
			cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
			remoteFilename = (String) cache.get(cacheFileKey);
		} finally {
			if (cache != null) {
				cache.close();
			}
		}

		// The lookup must succeed before the superclass builds the URL from the cached remote
		// name.
		if (StringUtil.isBlank(remoteFilename)) {
			throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
		}
		return super.getDownloadUrl(groupName, remoteFilename);
	}

	/**
	 * 文件下载接口
	 * 
	 * @param groupName
	 *            组名称
	 * @param localFilename
	 *            本地文件名
	 * @return byte[] 文件内容
	 * @throws Exception
	 *             e
	 */
	@Override
	public byte[] downloadFile(String groupName, String localFilename) throws Exception {
		String cacheFileKey = IpuFastdfsConstance.FASTDFS_CACHE_PREFIX + groupName + ":" + MD5.hexDigest(localFilename);

		String remoteFilename = null;
		ICache cache = null;
		try {
			cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
			remoteFilename = (String) cache.get(cacheFileKey);
		} finally {
			if (cache != null) {
				cache.close();
			}
		}

		if (StringUtil.isBlank(remoteFilename)) {
			throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
		}
		return super.downloadFile(groupName, remoteFilename);
	}

	/**
	 * 获取文件信息
	 * 
	 * @param groupName
	 *            组名称
	 * @param localFilename
	 *            本地文件名
	 * @return FileInfo 文件信息
	 * @throws Exception
	 *             e
	 */
	@Override
	public FileInfo getFileInfo(String groupName, String localFilename) throws Exception {
		String cacheFileKey = IpuFastdfsConstance.FASTDFS_CACHE_PREFIX + groupName + ":" + MD5.hexDigest(localFilename);

		String remoteFilename = null;
		ICache cache = null;
		try {
			cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
			remoteFilename = (String) cache.get(cacheFileKey);
		} finally {
			if (cache != null) {
				cache.close();
			}
		}

		if (StringUtil.isBlank(remoteFilename)) {
			throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
		}
		return super.getFileInfo(groupName, remoteFilename);
	}

	/**
	 * 下载到本地
	 * 
	 * @param groupName
	 *            组名称
	 * @param uploadFilename
	 *            上传时的文件名
	 * @param localFilename
	 *            存储到本地的文件名及路径
	 * @throws Exception
	 *             e
	 */
	@Override
	public void downloadFileByName(String groupName, String uploadFilename, String localFilename) throws Exception {
		// Only the upload name is hashed for the key; localFilename is just the download
		// destination passed through below.
		String cacheFileKey = IpuFastdfsConstance.FASTDFS_CACHE_PREFIX + groupName + ":" + MD5.hexDigest(uploadFilename);

		String remoteFilename = null;
		ICache cache = null;
		try {
			cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
			remoteFilename = (String) cache.get(cacheFileKey);
		} finally {
			if (cache != null) {
				cache.close();
			}
		}

		if (StringUtil.isBlank(remoteFilename)) {
			throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
		}
		super.downloadFileByName(groupName, remoteFilename, localFilename);
	}
	
	/**
	 * 判断文件是否存在
	 * 
	 * @param groupName
	 *            组名称
	 * @param localFilename
	 *            本地文件名
	 * @return boolean 文件是否存在
	 * @throws Exception e
	 */
	@Override
	public boolean isExist(String groupName, String localFilename) throws Exception {
		String cacheFileKey = IpuFastdfsConstance.FASTDFS_CACHE_PREFIX + groupName + ":" + MD5.hexDigest(localFilename);

		String remoteFilename = null;
		ICache cache = null;
		try {
			cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
			remoteFilename = (String) cache.get(cacheFileKey);
		} finally {
			if (cache != null) {
				cache.close();
			}
		}

		// Unlike the interface default, which returns false when getFileInfo throws, this override
		// throws when no cache entry exists.
		if (StringUtil.isBlank(remoteFilename)) {
			throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
		}
		// The superclass getFileInfo is called directly, so there is no second cache lookup. Its
		// exceptions propagate to the caller.
		return super.getFileInfo(groupName, remoteFilename) != null;
	}
}
