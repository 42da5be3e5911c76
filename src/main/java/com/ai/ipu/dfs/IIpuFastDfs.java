package com.ai.ipu.dfs;

import com.ai.ipu.dfs.util.IpuFastdfsConstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.tika.Tika;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;
import org.csource.common.NameValuePair;
import org.csource.fastdfs.FileInfo;

/**
 * 
 * FastDfs操作接口
 *
 */
public interface IIpuFastDfs {

	/**
	 * 获取所有组信息
	 * 
	 * @param fields 查询的字段
	 * @return List
	 * @throws Exception e
	 */
	List<Map<String, Object>> takeGroupStats(List<String> fields) throws Exception;

	/**
	 * 获取所有组信息
	 * 
	 * @return List
	 * @throws Exception e
	 */
	default List<Map<String, Object>> takeGroups() throws Exception {
		// Default field set for takeGroups. takeGroupNames depends on GROUP_NAME being among them.
		List<String> groupFields = new ArrayList<String>();
		groupFields.add(IpuFastdfsConstance.GroupInfo.GROUP_NAME);
		groupFields.add(IpuFastdfsConstance.GroupInfo.TOTAL_MB);
		groupFields.add(IpuFastdfsConstance.GroupInfo.FREE_MB);
		groupFields.add(IpuFastdfsConstance.GroupInfo.TRUNK_FREE_MB);
		groupFields.add(IpuFastdfsConstance.GroupInfo.STORAGE_COUNT);
		groupFields.add(IpuFastdfsConstance.GroupInfo.ACTIVE_COUNT);
		groupFields.add(IpuFastdfsConstance.GroupInfo.CURRENT_WRITE_SERVER);
		groupFields.add(IpuFastdfsConstance.GroupInfo.STORE_PATH_COUNT);
		groupFields.add(IpuFastdfsConstance.GroupInfo.SUBDIR_COUNT_PER_PATH);
		groupFields.add(IpuFastdfsConstance.GroupInfo.CURRENT_TRUNK_FILE_ID);
		return takeGroupStats(groupFields);
	}

	/**
	 * 获取所有组名称
	 * 
	 * @return List
	 * @throws Exception e
	 */
	default List<String> takeGroupNames() throws Exception {
		List<Map<String, Object>> groups = takeGroups();
		List<String> groupNames = new ArrayList<String>();
		groups.forEach(group -> {
			// Each group's name must be a String or the cast fails. A missing name is added as
			// null, so there is still one entry per group.
			groupNames.add((String) group.get(IpuFastdfsConstance.GroupInfo.GROUP_NAME));
		});
		return groupNames;
	}

	/**
	 * 获取所有存储组信息
	 *
	 * @return List
	 * @throws Exception e
	 */
	List<Map<String, Object>> takeStorageServers() throws Exception;

	/**
	 * 文件上传接口
	 * 
	 * @param fileBuff
	 *            文件内容
	 * @param fileExtName
	 *            文件扩展名
	 * @param metaList
	 *            文件meta信息
	 * @return Map 返回存储文件信息
	 * @throws Exception
	 *             e
	 */
	Map<String, String> uploadFile(byte[] fileBuff, String fileExtName, NameValuePair[] metaList) throws Exception;

	/**
	 * 文件上传接口
	 * 
	 * @param localFilename
	 *            文件本地地址
	 * @param metaList
	 *            meta信息
	 * @return Map 返回存储文件信息
	 * @throws Exception
	 *             e
	 */
	Map<String, String> uploadFile(String localFilename, NameValuePair[] metaList) throws Exception;

	/**
	 * 文件上传接口
	 * 
	 * @param fileBuff
	 *            文件内容
	 * @param fileExtName
	 *            文件扩展名
	 * @return Map 返回存储文件信息
	 * @throws Exception
	 *             e
	 */
	default Map<String, String> uploadFile(byte[] fileBuff, String fileExtName) throws Exception {
		// An empty array, not null, stands for "no metadata".
		NameValuePair[] metaList = new NameValuePair[] {};
		return uploadFile(fileBuff, fileExtName, metaList);
	}

	/**
	 * 文件上传接口
	 * 
	 * @param localFilename
	 *            文件本地地址
	 * @return Map 返回存储文件信息
	 * @throws Exception
	 *             e
	 */
	default Map<String, String> uploadFile(String localFilename) throws Exception {
		NameValuePair[] metaList = new NameValuePair[] {};
		return uploadFile(localFilename, metaList);
	}

	/**
	 * 删除文件
	 * 
	 * @param groupName
	 *            组名称
	 * @param remoteFilename
	 *            fastdfs远程文件名
	 * @throws Exception
	 *             e
	 */
	void deleteFile(String groupName, String remoteFilename) throws Exception;

	/**
     * 获取文件的下载路径
     * 
	 * @param groupName
	 *            组名称
	 * @param remoteFilename
	 *            fastdfs远程文件名
	 * @return String 下载路径
	 * @throws Exception e
     */
    String getDownloadUrl(String groupName, String remoteFilename) throws Exception;
    
	/**
	 * 文件下载接口
	 * 
	 * @param groupName
	 *            组名称
	 * @param remoteFilename
	 *            fastdfs远程文件名
	 * @return byte[] 文件内容
	 * @throws Exception
	 *             e
	 */
	byte[] downloadFile(String groupName, String remoteFilename) throws Exception;

	/**
	 * 下载到本地
	 * 
	 * @param groupName
	 *            组名称
	 * @param remoteFilename
	 *            fastdfs远程文件名
	 * @param localFilename
	 *            本地文件名及路径
	 * @throws Exception
	 *             e
	 */
	void downloadFileByName(String groupName, String remoteFilename, String localFilename) throws Exception;

	/**
	 * 获取文件后缀名
	 * 
	 * @param filename
	 *            文件名
	 * @return String 文件后缀名
	 * @throws MimeTypeException e
	 */
	default String getFileExtension(String filename) throws MimeTypeException {
		Tika tika = new Tika();
		// Detection uses the name alone and the file is never read, so a wrong extension gives a
		// wrong type.
		String mimeType = tika.detect(filename);
		// The extension keeps its leading dot: "photo.PNG" gives "image/png" and then ".png".
		return MimeTypes.getDefaultMimeTypes().forName(mimeType).getExtension();
	}

	/**
	 * 获取文件信息
	 * 
	 * @param groupName
	 *            组名称
	 * @param remoteFilename
	 *            fastdfs远程文件名
	 * @return FileInfo 文件信息
	 * @throws Exception
	 *             e
	 */
	FileInfo getFileInfo(String groupName, String remoteFilename) throws Exception;

	/**
	 * 判断文件是否存在
	 * 
	 * @param groupName
	 *            组名称
	 * @param remoteFilename
	 *            fastdfs远程文件名
	 * @return boolean 文件是否存在
	 * @throws Exception e
	 */
	default boolean isExist(String groupName, String remoteFilename) throws Exception {
		// Any failure, including network or tracker errors, is swallowed and reported as not
		// existing.
		FileInfo fileInfo = null;
		try {
			fileInfo = getFileInfo(groupName, remoteFilename);
		} catch (Exception e) {}
		// A null FileInfo also counts as not existing.
		return fileInfo != null;
	}
	
    /**
     * 关闭客户端
     * 
     */
    default void close() {
        // Only the calling thread's StorageClient is dropped; other threads keep theirs.
        FastDfsFactory.close();
    }
    
	/**
	 * 获取文件类型
	 * 
	 * @param filename
	 *            文件名
	 * @return String 文件后类型
	 */
	default String takeContentType(String filename) {
		// Name-based only, like getFileExtension; the content is never inspected.
		Tika tika = new Tika();
		return tika.detect(filename);
	}
}
