/*
 * Wraps a FastDFS client library behind the IIpuFastDfs interface. Cluster status queries go
 * through a TrackerClient, while uploads, downloads, deletes and file info go through a
 * StorageClient; both are fetched from FastDfsFactory on each call. Status queries copy the
 * library's stat objects into maps by reflecting over their declared fields. takeStorageServers
 * first calls takeGroupStats to learn the group names, then lists each group's storage servers. A
 * null result or non-zero code from the library becomes an IpuException carrying that client's
 * error code.
 */
package com.ai.ipu.dfs.fastdfs;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.dfs.FastDfsFactory;
import com.ai.ipu.dfs.IIpuFastDfs;
import com.ai.ipu.dfs.util.IpuFastdfsConstance;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.csource.common.NameValuePair;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.StructGroupStat;
import org.csource.fastdfs.StructStorageStat;
import org.csource.fastdfs.TrackerClient;

public class IpuFastDfs implements IIpuFastDfs {

    /**
     * Rejects a tracker client whose getTrackerServer() is null, so the callers below can pass
     * that server to the list and address calls without their own null check.
     */
    private TrackerClient takeTrackerClient() throws Exception {
        TrackerClient tracker = FastDfsFactory.takeTrackerClient();
        if (tracker.getTrackerServer() == null) {
            throw new IpuException("没有可用的TrackerServer,检查配置后重试。");
        }
        return tracker;
    }

    private StorageClient takeStorageClient() throws Exception {
        return FastDfsFactory.takeStorageClient();
    }

    /**
     * 获得group列表信息
     *
     * @param filterFields 需要返回的字段，如果该列表为空，则全部返回
     * @return 每个group的字段信息
     */
    @Override
    public List<Map<String, Object>> takeGroupStats(List<String> filterFields) throws Exception {
        TrackerClient tracker = takeTrackerClient();
        // A null array means the tracker query failed, and the error code is read from the same
        // client that made the call.
        StructGroupStat[] groupStats = tracker.listGroups(tracker.getTrackerServer());
        if (groupStats == null) {
            throw new IpuException("获取group列表出错：" + tracker.getErrorCode());
        }
        List<Map<String, Object>> groups = new ArrayList<>();
        for (StructGroupStat groupStat : groupStats) {
            Map<String, Object> group = new HashMap<>();
            Class<?> myClass = groupStat.getClass();
            // getDeclaredFields returns only fields declared by the stat class, private ones
            // included, not inherited ones; setAccessible lets them be read, and the map keys are
            // the Java field names.
            Field[] fields = myClass.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                // filterFields must not be null. An empty list keeps every field; otherwise only
                // fields whose names are in the list are copied, so a two-name list gives maps
                // with at most two entries.
                if ((filterFields.size() > 0 && filterFields.contains(field.getName())) || filterFields.size() == 0) {
                    Object value = field.get(groupStat);
                    group.put(field.getName(), value);
                }
            }
            groups.add(group);
        }
        return groups;
    }

    /**
     * 获得storage服务器列表信息
     *
     * @return 每个storage服务器的字段信息
     */
    @Override
    public List<Map<String, Object>> takeStorageServers() throws Exception {
        TrackerClient tracker = takeTrackerClient();
        // 查询group列表
        List<String> storageFields = new ArrayList<>();
        // Of these two fields only the group name is used below, as the argument to listStorages
        // for each group.
        storageFields.add(IpuFastdfsConstance.GroupInfo.GROUP_NAME);
        storageFields.add(IpuFastdfsConstance.GroupInfo.STORAGE_COUNT);
        List<Map<String, Object>> storages = takeGroupStats(storageFields);

        List<Map<String, Object>> storageServers = new ArrayList<>();
        for (Map<String, Object> storage : storages) {
            // Servers are listed group by group, so one failing group aborts the whole listing
            // with an exception.
            StructStorageStat[] storageStats = tracker.listStorages(tracker.getTrackerServer(), (String)storage.get(IpuFastdfsConstance.GroupInfo.GROUP_NAME));

            if (storageStats == null) {
                throw new IpuException("获取storage列表出错：" + tracker.getErrorCode());
            }
            // A new formatter is made per group and renders Dates in the JVM's default time zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Numbering restarts at 1 for each group, so a STORAGE value is unique only within its
            // group.
            int storageCount = 0;
            for (StructStorageStat storageStat : storageStats) {
                Map<String, Object> storageServer = new HashMap<>();

                Class<?> myClass = storageStat.getClass();
                Field[] fields = myClass.getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    Object value = field.get(storageStat);
                    // Raw Date fields are left out here; the dates are added below as formatted
                    // strings under the constant keys.
                    if (!(value instanceof Date)) {
                        storageServer.put(field.getName(), value);
                    }
                }

                storageServer.put(IpuFastdfsConstance.StorageServerInfo.STORAGE, ++storageCount);
                storageServer.put(IpuFastdfsConstance.StorageServerInfo.STATUS, ProtoCommon.getStorageStatusCaption(storageStat.getStatus()));
                storageServer.put(IpuFastdfsConstance.StorageServerInfo.JOIN_TIME, df.format(storageStat.getJoinTime()));
                // An up time of epoch 0 is written as an empty string instead of a formatted 1970
                // date.
                storageServer.put(IpuFastdfsConstance.StorageServerInfo.UP_TIME, storageStat.getUpTime().getTime() == 0 ? "" : df.format(storageStat.getUpTime()));
                storageServer.put(IpuFastdfsConstance.StorageServerInfo.LAST_HEART_BEAT_TIME, df.format(storageStat.getLastHeartBeatTime()));
                storageServer.put(IpuFastdfsConstance.StorageServerInfo.LAST_SOURCE_UPDATE, df.format(storageStat.getLastSourceUpdate()));
                storageServer.put(IpuFastdfsConstance.StorageServerInfo.LAST_SYNC_UPDATE, df.format(storageStat.getLastSyncUpdate()));
                // The sync time gets a delay suffix measured against the other servers of the same
                // group, for example " (01m:15s delay)".
                storageServer.put(IpuFastdfsConstance.StorageServerInfo.LAST_SYNCED_TIMESTAMP, df.format(storageStat.getLastSyncedTimestamp()) + getSyncedDelayString(storageStats, storageStat));
                storageServers.add(storageServer);
            }
        }
        return storageServers;
    }

    /**
     * 从buff中读取文件上传至fastdfs下
     *
     * @param fileBuff   文件二进制流
     * @param fileExtName 拓展名（不带小数点）
     * @param metaList   元数据
     * @return 文件组名、文件名、拓展名及MD5
     */
    @Override
    public Map<String, String> uploadFile(byte[] fileBuff, String fileExtName, NameValuePair[] metaList) throws Exception {
        StorageClient storageClient = takeStorageClient();
        // On success result[0] is the group name and result[1] the remote file name; null signals
        // a failed upload.
        String[] result = storageClient.upload_file(fileBuff, fileExtName, metaList);
        if (result == null) {
            throw new IpuException("上传文件出错：" + storageClient.getErrorCode());
        }
        Map<String, String> results = new HashMap<>();
        results.put(IpuFastdfsConstance.FileInfo.GROUP, result[0]);
        results.put(IpuFastdfsConstance.FileInfo.REMOTE_FILE_NAME, result[1]);
        results.put(IpuFastdfsConstance.FileInfo.FILE_EXT_NAME, fileExtName);
        // The MD5 is computed locally from the uploaded buffer, not returned by the server.
        results.put(IpuFastdfsConstance.FileInfo.MD5, MD5.hexDigest(fileBuff));
        return results;
    }

    /**
     * 获得存储服务器同步延迟信息
     *
     * @param storageStats      服务器信息
     * @param currentStorageStat 当前服务器信息
     * @return 延迟信息
     */
    private static String getSyncedDelayString(StructStorageStat[] storageStats, StructStorageStat currentStorageStat) {
        // The reference point is the newest source update among the other servers of the group;
        // the current server is skipped by reference identity, not by equality.
        long max_last_source_update = 0;
        for (StructStorageStat storageStat : storageStats) {
            if (storageStat != currentStorageStat) {
                if (storageStat.getLastSourceUpdate().getTime() > max_last_source_update) {
                    max_last_source_update = storageStat.getLastSourceUpdate().getTime();
                }
            }
        }
        // No other server has any source update, as in a one-server group, so no suffix is added.
        if (max_last_source_update == 0) {
            return "";
        }

        // A last-synced time of epoch 0 is reported as never synced rather than as a huge delay.
        if (currentStorageStat.getLastSyncedTimestamp().getTime() == 0) {
            return " (never synced)";
        }

        // Delay is the reference time minus this server's last sync, in whole seconds, truncated
        // by integer division.
        int delay_seconds = (int) ((max_last_source_update - currentStorageStat.getLastSyncedTimestamp().getTime()) / 1000);
        // For 90061 seconds: day 90061/86400 = 1, hour 3661/3600 = 1, minute 61/60 = 1, second 1,
        // giving "1 days 01h:01m:01s".
        int day = delay_seconds / 86400;
        int hour = (delay_seconds % 86400) / 3600;
        int minute = (delay_seconds % 3600) / 60;
        int second = delay_seconds % 60;
        String delayTimeStr = "";
        // Only the largest non-zero unit and the ones below it are shown: 75 seconds gives
        // "01m:15s" and 5 seconds gives "5s".
        if (day != 0) {
        	delayTimeStr = String.format("%1$d days %2$02dh:%3$02dm:%4$02ds", day, hour, minute, second);
        } else if (hour != 0) {
        	delayTimeStr = String.format("%1$02dh:%2$02dm:%3$02ds", hour, minute, second);
        } else if (minute != 0) {
        	delayTimeStr = String.format("%1$02dm:%2$02ds", minute, second);
        } else {
        	delayTimeStr = String.format("%1$ds", second);
        }
        return " (" + delayTimeStr + " delay)";
    }

    /**
     * 从本地读取文件上传至fastdfs下
     *
     * @param localFilename 本地文件路径
     * @param metaList      元数据
     * @return 文件组名、文件名、拓展名及MD5
     */
    @Override
    public Map<String, String> uploadFile(String localFilename, NameValuePair[] metaList) throws Exception {
        StorageClient storageClient = takeStorageClient();
        // Only the text after the last dot of the value from getFileExtension is kept, so "tar.gz"
        // becomes "gz"; a value with no dot is used unchanged.
        String fileExtName = getFileExtension(localFilename);
        if (fileExtName.contains(".")) {
            fileExtName = fileExtName.substring(fileExtName.lastIndexOf(".") + 1);
        }
        String[] result = storageClient.upload_file(localFilename, fileExtName, metaList);
        if (result == null) {
            throw new IpuException("上传文件出错：" + storageClient.getErrorCode());
        }
        Map<String, String> results = new HashMap<>();
        results.put(IpuFastdfsConstance.FileInfo.GROUP, result[0]);
        results.put(IpuFastdfsConstance.FileInfo.REMOTE_FILE_NAME, result[1]);
        results.put(IpuFastdfsConstance.FileInfo.FILE_EXT_NAME, fileExtName);
        // The MD5 is read again from the local file by its path, separately from the upload.
        results.put(IpuFastdfsConstance.FileInfo.MD5, MD5.hexDigestByFilePath(localFilename));
        return results;
    }

    /**
     * 删除动态文件服务器的动态文件
     *
     * @param groupName      文件组名
     * @param remoteFilename 文件名
     */
    @Override
    public void deleteFile(String groupName, String remoteFilename) throws Exception {
        StorageClient storageClient = takeStorageClient();
        // delete_file reports failure as a non-zero return code.
        if (storageClient.delete_file(groupName, remoteFilename) != 0) {
            throw new IpuException("删除文件出错：" + storageClient.getErrorCode());
        }
    }

    @Override
    public String getDownloadUrl(String groupName, String remoteFilename) throws Exception {
        TrackerClient tracker = takeTrackerClient();
        String fileId = groupName + "/" + remoteFilename;
        InetSocketAddress inetSockAddr = tracker.getTrackerServer().getInetSocketAddress();
        String fileUrl = "http://" + inetSockAddr.getAddress().getHostAddress();
        if (ClientGlobal.g_tracker_http_port != 80) {
            fileUrl += ":" + ClientGlobal.g_tracker_http_port;
        }
        fileUrl += "/" + fileId;
        return fileUrl;
    }

    /**
     * 下载动态文件
     *
     * @param groupName      文件组名
     * @param remoteFilename 文件名
     * @return buff 二进制流
     */
    @Override
    public byte[] downloadFile(String groupName, String remoteFilename) throws Exception {
        StorageClient storageClient = takeStorageClient();
        // The library's result is returned unchecked, with no error-code check like the one in
        // downloadFileByName.
        return storageClient.download_file(groupName, remoteFilename);
    }

    /**
     * 读取动态文件信息
     *
     * @param groupName      文件组名
     * @param remoteFilename 文件名
     * @return FileInfo
     */
    @Override
    public FileInfo getFileInfo(String groupName, String remoteFilename) throws Exception {
        StorageClient storageClient = takeStorageClient();
        return storageClient.get_file_info(groupName, remoteFilename);
    }

    /**
     * Writes the remote file to localFilename; a non-zero return code becomes an IpuException.
     */
    @Override
    public void downloadFileByName(String groupName, String remoteFilename, String localFilename) throws Exception {
        StorageClient storageClient = takeStorageClient();
        if (storageClient.download_file(groupName, remoteFilename, localFilename) != 0) {
            throw new IpuException("下载文件出错：" + storageClient.getErrorCode());
        }
    }

}
