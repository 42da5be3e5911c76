/*
 * Runs one round trip against the DFS bean found by scanning com.ai.ipu.dfs: it uploads the file
 * named in args[0], then uses the returned group and remote name for info, URL, download and
 * deletion, and finally prints whether a second download still returns data.
 */
import com.ai.ipu.dfs.IIpuFastDfs;

import java.util.Map;

import org.csource.fastdfs.FileInfo;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 上传命令行给出的文件，打印结果、文件信息及下载路径，下载回来，列出组名后删除文件
 */
public class FastDfsExample {

	public static void main(String[] args) throws Exception {
		// Try-with-resources closes the Spring context after the bean's own close call.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.ipu.dfs")) {
			IIpuFastDfs fastDfs = context.getBean("ipuFastDfs", IIpuFastDfs.class);

			// The first argument is required; without it this throws before anything is uploaded.
			Map<String, String> result = fastDfs.uploadFile(args[0]);
			System.out.println("uploaded: " + result);
			String group = result.get("group");
			String remoteFileName = result.get("remoteFileName");

			FileInfo fileInfo = fastDfs.getFileInfo(group, remoteFileName);
			System.out.println("file info: " + fileInfo);
			System.out.println("url: " + fastDfs.getDownloadUrl(group, remoteFileName));
			System.out.println("downloaded: " + fastDfs.downloadFile(group, remoteFileName).length + " bytes");
			System.out.println("groups: " + fastDfs.takeGroupNames());

			fastDfs.deleteFile(group, remoteFileName);
			// Prints true if the download still returns a non-null byte array after deletion.
			System.out.println("deleted, exists: " + (fastDfs.downloadFile(group, remoteFileName) != null));
			fastDfs.close();
		}
	}
}
