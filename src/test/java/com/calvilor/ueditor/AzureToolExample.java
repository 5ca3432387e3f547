/*
 * Command-line demo that takes a file path in args[0]. It streams the file into the inline-image
 * container and reads it back, then uploads the same file by local path to the attachment
 * container and downloads it to disk, printing the sizes.
 */
package com.calvilor.ueditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Example caller: stores the file given as the first argument and fetches it back.
 */
public class AzureToolExample {

	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);

		AzureTool.init(AzureTool.INLINE_IMAGE);
		try (InputStream in = new FileInputStream(file)) {
			AzureTool.uploadFile(file.getName(), in, "example");
		}
		// A streamed upload with a folder argument is read back under folder/name.
		String blobName = "example/" + file.getName();
		System.out.println(blobName + ": " + AzureTool.download(blobName).readAllBytes().length + " bytes");

		AzureTool.init(AzureTool.EMAIL_ATTACHMENT);
		String attachment = "example/attachment/" + file.getName();
		AzureTool.uploadFile(file.getPath(), attachment);
		String saved = AzureTool.downloadFile(attachment);
		System.out.println(attachment + ": " + new File(saved).length() + " bytes, saved to " + saved);
	}
}
