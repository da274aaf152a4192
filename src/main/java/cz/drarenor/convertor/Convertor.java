package cz.drarenor.convertor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * This is a simple utility that writes a new copy of every file
 * in source directory with different encoding.
 *
 * Input parameters:
 *
 * -m ... running mode (<code>convert</code> / <code>removeBOM</code>)<br />
 * -s ... source directory to work with<br />
 * -t ... target directory where to store processed files<br />
 * -e ... delimited list of extensions of files that should be processed (e.g. xml,xsl)<br />
 * -i ... source encoding - if omitted, Win1250 is chosen (cp1250)<br />
 * -o ... target encoding - if omitted, UTF-8 is chosen<br />
 */
public class Convertor {

	private String sourceDirectory;
	private String targetDirectory;
	private String[] extensions;

	private String sourceEncoding;
	private String targetEncoding;

	public void setSourceDirectory(String sourceDirectory) {
		this.sourceDirectory = sourceDirectory;
	}

	public void setTargetDirectory(String targetDirectory) {
		this.targetDirectory = targetDirectory;
	}

	public void setExtensions(String[] extensions) {
		this.extensions = extensions;
	}

	public void setSourceEncoding(String sourceEncoding) {
		this.sourceEncoding = sourceEncoding;
	}

	public void setTargetEncoding(String targetEncoding) {
		this.targetEncoding = targetEncoding;
	}

	public String getSourceDirectory() {
		return sourceDirectory;
	}

	public String getTargetDirectory() {
		return targetDirectory;
	}

	public String[] getExtensions() {
		return extensions;
	}

	public String getSourceEncoding() {
		return sourceEncoding;
	}

	public String getTargetEncoding() {
		return targetEncoding;
	}

	public int convert() throws Exception {
		int result = 0;

		File sourceDirectoryFile = new File(sourceDirectory);
		// Relative paths are cut at this length, so they keep their leading separator. For
		// example, source "/data/in" (length 8) and file "/data/in/a/b.xml" give "/a/b.xml", which
		// becomes "/out/a/b.xml" for target "/out".
		int sourceDirectoryIndex = sourceDirectoryFile.getAbsolutePath().length();
		// iterateFiles returns a raw Iterator, so the cast to Iterator<File> is unchecked.
		// Extensions are given without a dot, such as "xml".
		@SuppressWarnings("unchecked")
		Iterator<File> it = FileUtils.iterateFiles(new File(sourceDirectory), extensions, true);
		while (it.hasNext()) {
			File file = it.next();
			String targetFilePath = file.getAbsolutePath().substring(sourceDirectoryIndex);

			File targetFile = new File(targetDirectory + targetFilePath);
			// This recreates the source subdirectory tree under the target before the file is
			// written.
			targetFile.getParentFile().mkdirs();
			if (!targetFile.exists()) {
				targetFile.createNewFile();
			}

			// open input stream
			InputStream fis = new BufferedInputStream(new FileInputStream(file));
			// fos starts as null so the finally block can close both streams even if reading fails
			// first.
			OutputStream fos = null;
			try {
				// The whole file is read into memory before the target stream opens, because
				// opening a FileOutputStream truncates the file. This lets the source and target
				// directories be the same.
				String text = IOUtils.toString(fis, sourceEncoding);

				// open file stream
				fos = new BufferedOutputStream(new FileOutputStream(targetFile));
				IOUtils.write(text, fos, targetEncoding);
				System.out.println("Writing: " + targetFile.getAbsolutePath());
				result++;
			} finally {
				IOUtils.closeQuietly(fis);
				IOUtils.closeQuietly(fos);
			}
		}

		return result;
	}

	public int removeBOM() throws Exception {
		int result = 0;

		File sourceDirectoryFile = new File(sourceDirectory);
		int sourceDirectoryIndex = sourceDirectoryFile.getAbsolutePath().length();
		@SuppressWarnings("unchecked")
		Iterator<File> it = FileUtils.iterateFiles(new File(sourceDirectory), extensions, true);
		while (it.hasNext()) {
			File file = it.next();
			String targetFilePath = file.getAbsolutePath().substring(sourceDirectoryIndex);

			File targetFile = new File(targetDirectory + targetFilePath);
			targetFile.getParentFile().mkdirs();
			if (!targetFile.exists()) {
				targetFile.createNewFile();
			}

			// open input stream
			InputStream fis = new BufferedInputStream(new FileInputStream(file));
			OutputStream fos = null;
			try {
				// read the file and check whether it starts with a UTF-8 BOM
				byte[] bytes = IOUtils.toByteArray(fis);
				// Only files that start with the UTF-8 BOM (EF BB BF) have it dropped and are counted.
				// Any other file is copied to the target unchanged. The length check
				// keeps files shorter than three bytes from being indexed out of range.
				if (bytes.length >= 3 && bytes[0] == (byte)0xEF && bytes[1] == (byte)0xBB && bytes[2] == (byte)0xBF) {
					byte[] updatedBytes = new byte[bytes.length - 3];
					System.arraycopy(bytes, 3, updatedBytes, 0, bytes.length - 3);
					fos = new BufferedOutputStream(new FileOutputStream(targetFile));
					IOUtils.write(updatedBytes, fos);
					System.out.println("Writing: " + targetFile.getAbsolutePath());
					result++;
				} else {
					fos = new BufferedOutputStream(new FileOutputStream(targetFile));
					IOUtils.write(bytes, fos);
				}
			} finally {
				IOUtils.closeQuietly(fis);
				IOUtils.closeQuietly(fos);
			}
		}

		return result;
	}

	public static void main(String[] args) throws Exception {
		Options options = new Options();
		options.addOption("m", "mode", true , "Running mode (convert / removeBOM).");
		options.addOption("e", "extensions", true , "List of extensions delimited by comma.");
		options.addOption("s", "sourceDir", true , "Source directory");
		options.addOption("t", "targetDir", true , "Target directory");
		options.addOption("i", "sourceEncoding", true , "Source encoding");
		options.addOption("o", "targetEncoding", true , "Target encoding");

		CommandLineParser parser = new PosixParser();
		Convertor convertor = new Convertor();
		CommandLine cmd = parser.parse(options, args);
		// Mode, source and target are required. Without all three, only the usage help is printed.
		if (cmd.hasOption("m") &&
				cmd.hasOption("s") &&
				cmd.hasOption("t")) {
			String mode = cmd.getOptionValue("m");
			convertor.setSourceDirectory(cmd.getOptionValue("s"));
			convertor.setTargetDirectory(cmd.getOptionValue("t"));
			convertor.setSourceEncoding(cmd.getOptionValue("i", "windows-1250"));
			convertor.setTargetEncoding(cmd.getOptionValue("o", "utf-8"));

			List<String> extensionsList = new ArrayList<String>();
			// An omitted -e gives no extension filter (null), so every file is processed.
			String extensions = cmd.getOptionValue("e", "");
			StringTokenizer tk = new StringTokenizer(extensions, ",", false);
			while (tk.hasMoreTokens()) {
				String extension = tk.nextToken();
				extensionsList.add(extension);
			}

			convertor.setExtensions(extensionsList.isEmpty() ? null : extensionsList.toArray(new String[extensionsList.size()]));
			System.out.println("Conversion will read files from " + convertor.getSourceDirectory() + " of extensions: " + cmd.getOptionValue("e") + " and write them into " + convertor.getTargetDirectory());

			int result = 0;
			// Mode matching ignores case. An unrecognised mode processes nothing and reports 0
			// files.
			if ("convert".equalsIgnoreCase(mode)) {
				System.out.println("Starting encoding conversion (from " + convertor.getSourceEncoding() + " to " + convertor.getTargetEncoding() + ")");
				result = convertor.convert();
			} else if ("removeBOM".equalsIgnoreCase(mode)) {
				result = convertor.removeBOM();
			}

			System.out.println("Conversion done. " + result + " files modified.");
		} else {
			HelpFormatter fmt = new HelpFormatter();
			fmt.printHelp("java -jar convert.jar", options);
		}
	}
}
