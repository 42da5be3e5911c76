/*
 * String constants for a FastDFS client layer: a default connection name, a cache key prefix, file
 * extension values, and map keys for group, storage server and file records. The nested interfaces
 * only group the constants by the kind of record they name; there is no behavior or state.
 */
package com.ai.ipu.dfs.util;

public class IpuFastdfsConstance {

    public final static String DEFAULT_CONN_NAME = "default";
    /**
     * The trailing colon separates the prefix from whatever is appended, as in "ipu:fastdfs:" plus
     * "abc" giving "ipu:fastdfs:abc".
     */
    public final static String FASTDFS_CACHE_PREFIX = "ipu:fastdfs:";

    /**
     * 文件扩展名
     */
    public interface ObjectExtName {
        String STRING = "txt";
        String XML = "xml";
        String JSON = "json";
        String YML = "yml";
        String MP4 = "mp4";
        String OTHER = "bin";
    }

    /**
     * group信息
     */
    public interface GroupInfo {
        String GROUP_NAME = "groupName";
        String TOTAL_MB = "totalMB";
        String FREE_MB = "freeMB";
        String TRUNK_FREE_MB = "trunkFreeMB";
        String STORAGE_COUNT = "storageCount";
        String ACTIVE_COUNT = "activeCount";
        String CURRENT_WRITE_SERVER = "currentWriteServer";
        String STORE_PATH_COUNT = "storePathCount";
        String SUBDIR_COUNT_PER_PATH = "subdirCountPerPath";
        String CURRENT_TRUNK_FILE_ID = "currentTrunkFileId";
    }

    /**
     * storage服务器信息
     */
    public interface StorageServerInfo {
        String STORAGE = "storage";
        String STATUS = "status";
        String JOIN_TIME = "joinTime";
        String UP_TIME = "upTime";
        String LAST_HEART_BEAT_TIME = "lastHeartBeatTime";
        String LAST_SOURCE_UPDATE = "lastSourceUpdate";
        String LAST_SYNC_UPDATE = "lastSyncUpdate";
        /**
         * Unlike its sibling keys this one is snake case, so lookups must match this exact
         * spelling.
         */
        String LAST_SYNCED_TIMESTAMP = "last_synced_timestamp";
    }

    public interface FileInfo {
        String GROUP = "group";
        String REMOTE_FILE_NAME = "remoteFileName";
        String FILE_EXT_NAME = "fileExtName";
        String MD5 = "fastDfsMd5";
    }

}
