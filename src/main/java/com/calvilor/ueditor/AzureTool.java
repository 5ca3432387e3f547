/*
 * Uploads and downloads blobs in Azure Blob Storage through one client, built in the static block
 * from a configured connection string and shared by every caller. Each thread must call init with
 * a container name before any transfer, because every upload and download resolves its blob
 * against the container held in this thread's ThreadLocal. init also sets that container's public
 * access: off for the attachment container and container-level for every other one. downloadFile
 * switches the thread to the attachment container, then copies the blob into a file in the
 * configured upload directory.
 */
package com.calvilor.ueditor;

import com.appleframework.config.core.PropertyConfigurer;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.BlobContainerPermissions;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AzureTool {
	
	private static Logger logger = Logger.getLogger(AzureTool.class);
	
	/**
	 * 邮件正文的上传路径
	 */
	public static final String EMAIL_URL = PropertyConfigurer
			.getString("Azure.blob.email.path");

	/**
	 * 邮件附加的上传路径
	 */
	public static final String EMAIL_ATTACHMENT = PropertyConfigurer
			.getString("Azure.blob.email.attachment");

	/**
	 * 照片仓库名称
	 */
	public static final String INLINE_IMAGE = PropertyConfigurer.getString("Azure.blob.inline.image");

	/**
	 * Shared static state: every caller in the process uses the same client; each thread has its own
	 * current container.
	 */
	private static CloudStorageAccount storageAccount;
	private static CloudBlobClient blobClient;
	private static final ThreadLocal<CloudBlobContainer> container = new ThreadLocal<>();
	/**
	 * One permissions object is reused by every init call; init being synchronized keeps two
	 * threads from changing its access type between setting it and uploading it.
	 */
	private static BlobContainerPermissions containerPermissions;

	static {
		logger.info("init azureCloud");
		// A failure here is only logged, not rethrown, so the class still loads.
		try {
			storageAccount = CloudStorageAccount.parse(PropertyConfigurer
					.getString("Azure.blob.storage.connection.string"));
			blobClient = storageAccount.createCloudBlobClient();
			containerPermissions = new BlobContainerPermissions();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 
	 * 初始化
	 * 
	 */
	public static synchronized void init(String containerType){
		try {
			// Only the attachment container is made private; every other container name gets
			// public read access to the container and its blobs.
			if (StringUtils.equals(AzureTool.EMAIL_ATTACHMENT, containerType)) {
				containerPermissions
						.setPublicAccess(BlobContainerPublicAccessType.OFF);
			} else {
				containerPermissions
						.setPublicAccess(BlobContainerPublicAccessType.CONTAINER);
			}
			// Replaces this thread's container, so its later uploads and downloads go to the container
			// named here.
			container.set(blobClient.getContainerReference(containerType));
			// The first call for a name creates the container. Permissions are uploaded on every
			// call, so an existing container is also set to the chosen access level.
			container.get().createIfNotExists();
			container.get().uploadPermissions(containerPermissions);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 
	 * 上传文件
	 * 
	 * @param fileName
	 * @param inputStream
	 * @param directory
	 * @throws FileUploadException
	 */
	public static void uploadFile(String fileName,
			InputStream inputStream, String directory) throws FileUploadException {
		try {
			// The blob name joins directory and file name with a slash; directory "mail" and file
			// "a.png" give "mail/a.png".
			CloudBlockBlob blob = container.get().getBlockBlobReference(directory
					+ "/" + fileName);
			// The stream's available() count is passed to upload as the number of bytes to send.
			int length = inputStream.available();
			blob.upload(inputStream, length);
		} catch (Exception e) {
			
			logger.error(e.getMessage(), e);
			// Any failure, including no container set for this thread, is logged and then surfaces
			// as this exception.
			throw new FileUploadException("UPLOAD_FILE_FAILED");
		}
	}

	/**
	 * 
	 * 上传文件
	 * 
	 * @param physicalPath
	 * @param inputStream
	 * @throws FileUploadException
	 */
	public static void uploadFile(String physicalPath,
			InputStream inputStream) throws FileUploadException {
		try {
			// physicalPath is the full blob name, with no directory prefix added.
			CloudBlockBlob blob = container.get().getBlockBlobReference(physicalPath);
			int length = inputStream.available();
			blob.upload(inputStream, length);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new FileUploadException("UPLOAD_FILE_FAILED");
		}
	}
	/**
	 * 
	 * 上传文件
	 * 
	 * @param filePath
	 * @param physicalPath
	 * @throws FileUploadException
	 */
	public static void uploadFile(String filePath,String physicalPath)
			throws FileUploadException {
		try {
			CloudBlockBlob blob = container.get().getBlockBlobReference(physicalPath);
			File source = new File(filePath);
			// A missing local file is logged and skipped without throwing, so the caller gets no
			// error.
			if (source.exists()) {
				try (FileInputStream sourceStream = new FileInputStream(source)) {
					// The file's length on disk gives the byte count to upload.
					blob.upload(sourceStream, source.length());
				}
			} else {
				logger.info("需要上传至微软云的文件不存在,file:" + filePath);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new FileUploadException("UPLOAD_FILE_FAILED");
		}
	}

	/**
	 * 
	 * 下载文件
	 * 
	 * @param uri
	 * @return
	 * @throws Exception
	 */
	public static InputStream download(String uri) throws Exception {
		// Reads from whichever container this thread last set by init.
		CloudBlockBlob blob = container.get().getBlockBlobReference(uri);
		// Fetching attributes fills in the blob's length, which the buffer sizing below reads.
		blob.downloadAttributes();
		// The buffer is the larger of the stream write size and the blob length. Only the first
		// length bytes are then copied out, so a 100-byte blob yields a 100-byte content array.
		byte[] buffer = new byte[(int) Math.max(blob.getStreamWriteSizeInBytes(), blob.getProperties().getLength())];
		blob.downloadToByteArray(buffer, 0);
		byte[] content = new byte[(int) blob.getProperties().getLength()];
		System.arraycopy(buffer, 0, content, 0, content.length);
		return new ByteArrayInputStream(content);
	}


	public static String downloadFile(String uri) throws Exception {
		// This switches this thread's container to the attachment container.
		init(PropertyConfigurer.getString("Azure.blob.email.attachment"));
		InputStream inputStream = download(uri);
		// The file name is the text after the last slash: "mail/x/b.pdf" gives "b.pdf", and a uri
		// with no slash is kept whole.
		String fileName = uri
				.substring(uri.lastIndexOf("/") + 1, uri.length());
		String path = PropertyConfigurer.getString("file_upload_path","");
		File fileDir = new File(path);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		// The path is joined by plain concatenation, so the configured directory needs its own
		// trailing separator for the file to land inside it.
		String filePath = path + fileName;
		File file = new File(filePath);
		// Both streams close when copying ends, and an existing file of the same name is
		// overwritten.
		try (BufferedInputStream bin = new BufferedInputStream(
				inputStream);
				BufferedOutputStream bout = new BufferedOutputStream(
						new FileOutputStream(file))) {
			// The copy runs in 1024-byte chunks until read returns -1.
			byte[] buffer = new byte[1024];
			int len;
			while ((len = bin.read(buffer)) != -1) {
				bout.write(buffer, 0, len);
			}
		}
		return filePath;
	}
}
