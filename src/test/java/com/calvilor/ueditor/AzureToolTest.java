/*
 * Integration tests for AzureTool that run against a live blob endpoint taken from the configured
 * connection string, checking results both through the storage SDK and through unauthenticated
 * HTTP. Each test calls AzureTool.init first to pick a container, and the uploads and downloads
 * that follow are expected to use that choice.
 */
package com.calvilor.ueditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.appleframework.config.core.PropertyConfigurer;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

/**
 * Runs against the blob store that Azure.blob.storage.connection.string names (Azurite).
 */
public class AzureToolTest {

	private static CloudStorageAccount account() throws Exception {
		return CloudStorageAccount.parse(PropertyConfigurer.getString("Azure.blob.storage.connection.string"));
	}

	private static CloudBlobContainer container(String name) throws Exception {
		return account().createCloudBlobClient().getContainerReference(name);
	}

	/**
	 * Fetches the blob with a bare URL and no credentials, so it succeeds only when the container
	 * allows public reads; a refused request surfaces as an IOException.
	 */
	private static byte[] anonymousRead(String container, String name) throws Exception {
		try (InputStream in = new URL(account().getBlobEndpoint() + "/" + container + "/" + name).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Seeding with the length makes the data repeatable: randomBytes(100) yields the same 100
	 * bytes on every run.
	 */
	private static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		new Random(length).nextBytes(bytes);
		return bytes;
	}

	@Test
	public void initCreatesContainerAndKeepsOnlyAttachmentsPrivate() throws Exception {
		// A nanoTime suffix gives a fresh name, so the check shows init creating the container
		// rather than finding an old one.
		String created = "created-" + System.nanoTime();
		AzureTool.init(created);
		assertTrue(container(created).exists());

		byte[] bytes = randomBytes(100);
		AzureTool.init(AzureTool.INLINE_IMAGE);
		AzureTool.uploadFile("public.bin", new ByteArrayInputStream(bytes));
		assertArrayEquals(bytes, anonymousRead(AzureTool.INLINE_IMAGE, "public.bin"));

		AzureTool.init(AzureTool.EMAIL_ATTACHMENT);
		// init on another thread runs between this thread's init and its upload; the asserts then
		// check that the upload still lands in the attachment container.
		Thread other = new Thread(() -> AzureTool.init(AzureTool.INLINE_IMAGE));
		other.start();
		other.join();
		AzureTool.uploadFile("private.bin", new ByteArrayInputStream(bytes));
		assertTrue(container(AzureTool.EMAIL_ATTACHMENT).getBlockBlobReference("private.bin").exists());
		assertThrows(IOException.class, () -> anonymousRead(AzureTool.EMAIL_ATTACHMENT, "private.bin"));
	}

	@Test
	public void uploadIntoDirectoryThenDownload() throws Exception {
		byte[] bytes = randomBytes(1000);
		AzureTool.init(AzureTool.INLINE_IMAGE);
		AzureTool.uploadFile("image.png", new ByteArrayInputStream(bytes), "images");
		assertArrayEquals(bytes, AzureTool.download("images/image.png").readAllBytes());
	}

	@Test
	public void downloadBlobOverFourMegabytesAndEmptyBlob() throws Exception {
		// Five million bytes is above 4 MiB (4,194,304 bytes), so the round trip covers a blob
		// larger than that size.
		byte[] bytes = randomBytes(5_000_000);
		AzureTool.init(AzureTool.EMAIL_URL);
		AzureTool.uploadFile("large.bin", new ByteArrayInputStream(bytes));
		assertArrayEquals(bytes, AzureTool.download("large.bin").readAllBytes());

		AzureTool.uploadFile("empty.bin", new ByteArrayInputStream(new byte[0]));
		assertEquals(0, AzureTool.download("empty.bin").readAllBytes().length);
	}

	@Test
	public void uploadLocalFileAndIgnoreMissingOne() throws Exception {
		byte[] bytes = randomBytes(2000);
		File source = File.createTempFile("local", ".bin");
		source.deleteOnExit();
		Files.write(source.toPath(), bytes);
		AzureTool.init(AzureTool.EMAIL_ATTACHMENT);
		AzureTool.uploadFile(source.getPath(), "local/local.bin");
		assertArrayEquals(bytes, AzureTool.download("local/local.bin").readAllBytes());

		// A source path that does not exist is expected to be skipped without an exception,
		// leaving no blob behind.
		AzureTool.uploadFile(source.getPath() + ".missing", "local/missing.bin");
		assertFalse(container(AzureTool.EMAIL_ATTACHMENT).getBlockBlobReference("local/missing.bin").exists());
	}

	@Test
	public void downloadFileCreatesFolderAndSavesUnderLastName() throws Exception {
		byte[] bytes = randomBytes(3000);
		AzureTool.init(AzureTool.EMAIL_ATTACHMENT);
		AzureTool.uploadFile("a/b/c.pdf", new ByteArrayInputStream(bytes));
		String path = PropertyConfigurer.getString("file_upload_path");
		// Deleting the folder's parent makes downloadFile recreate it; the expected path + "c.pdf"
		// means file_upload_path ends with a separator and only the last name segment is kept.
		FileUtils.deleteDirectory(new File(path).getParentFile());

		String saved = AzureTool.downloadFile("a/b/c.pdf");
		assertEquals(path + "c.pdf", saved);
		assertArrayEquals(bytes, Files.readAllBytes(new File(saved).toPath()));
	}

	@Test
	public void uploadToRefusedContainerFails() throws Exception {
		// Uppercase letters and underscores are not allowed in blob container names, so init
		// returns normally but the upload is expected to fail with this message.
		AzureTool.init("Bad_Name");
		FileUploadException e = assertThrows(FileUploadException.class,
				() -> AzureTool.uploadFile("x.bin", new ByteArrayInputStream(new byte[1])));
		assertEquals("UPLOAD_FILE_FAILED", e.getMessage());
	}
}
