/*
 * Runs the command-line converter end to end through its main entry point and checks both the
 * files it writes and what it prints. Each test builds an input tree in a temporary folder with a
 * known source charset. It then calls main through a helper that captures standard output as
 * UTF-8, and reads the results back in the expected charset.
 */
package cz.drarenor.convertor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertorTest {

	/**
	 * Its accented letters have different bytes in windows-1250 and UTF-8, so a round trip matches
	 * only if the tool decoded and re-encoded correctly.
	 */
	private static final String CZECH = "Příliš žluťoučký kůň úpěl ďábelské ódy";

	/**
	 * JUnit gives each test a fresh root and deletes it afterwards, so no test sees another's
	 * files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the tool as a user does and returns what it printed. */
	private String run(String... args) throws Exception {
		// The original stream is kept and restored in finally, so console output works again even
		// when main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Convertor.main(args);
		} finally {
			System.setOut(out);
		}
		// Decoding with the same UTF-8 charset as the capturing stream keeps non-ASCII messages
		// intact.
		return printed.toString("UTF-8");
	}

	@Test
	public void convertWritesEachMatchingFileAsUtf8UnderTheSameRelativePath() throws Exception {
		File in = tmp.newFolder("in");
		FileUtils.writeStringToFile(new File(in, "sub/a.xml"), CZECH, "windows-1250");
		FileUtils.writeStringToFile(new File(in, "b.txt"), "other", "windows-1250");
		// The target is not created beforehand, so the tool itself must create it and its sub
		// folder.
		File out = new File(tmp.getRoot(), "out");

		String printed = run("-m", "convert", "-s", in.getPath(), "-t", out.getPath(), "-e", "xml,xsl");

		assertEquals(CZECH, FileUtils.readFileToString(new File(out, "sub/a.xml"), "utf-8"));
		// A file whose extension is outside the -e list is not written to the target.
		assertFalse(new File(out, "b.txt").exists());
		assertTrue(printed, printed.contains("Conversion done. 1 files modified."));
	}

	@Test
	public void convertHonoursGivenEncodingsAndModeInAnyCase() throws Exception {
		File in = tmp.newFolder("in");
		FileUtils.writeStringToFile(new File(in, "a.xml"), CZECH, "UTF-8");
		File out = new File(tmp.getRoot(), "out");

		// The mode is upper-cased and the -i and -o charsets are explicit; reading back as
		// UTF-16LE shows that -o was applied.
		run("-m", "CONVERT", "-s", in.getPath(), "-t", out.getPath(), "-e", "xml", "-i", "UTF-8", "-o", "UTF-16LE");

		assertEquals(CZECH, FileUtils.readFileToString(new File(out, "a.xml"), "UTF-16LE"));
	}

	@Test
	public void removeBomDropsOnlyTheBomAndCountsOnlyFilesWithIt() throws Exception {
		File in = tmp.newFolder("in");
		byte[] body = CZECH.getBytes("UTF-8");
		// This is the same body prefixed with the three-byte UTF-8 byte order mark, so both
		// outputs should equal body exactly.
		byte[] withBom = new byte[body.length + 3];
		withBom[0] = (byte) 0xEF;
		withBom[1] = (byte) 0xBB;
		withBom[2] = (byte) 0xBF;
		System.arraycopy(body, 0, withBom, 3, body.length);
		FileUtils.writeByteArrayToFile(new File(in, "bom.xml"), withBom);
		FileUtils.writeByteArrayToFile(new File(in, "plain.xml"), body);
		File out = new File(tmp.getRoot(), "out");

		String printed = run("-m", "removeBOM", "-s", in.getPath(), "-t", out.getPath(), "-e", "xml");

		assertArrayEquals(body, FileUtils.readFileToByteArray(new File(out, "bom.xml")));
		assertArrayEquals(body, FileUtils.readFileToByteArray(new File(out, "plain.xml")));
		// Only bom.xml counts as modified, even though plain.xml is also written.
		assertTrue(printed, printed.contains("Conversion done. 1 files modified."));
	}

	@Test
	public void missingTargetPrintsUsageAndWritesNothing() throws Exception {
		File in = tmp.newFolder("in");
		FileUtils.writeStringToFile(new File(in, "a.xml"), CZECH, "windows-1250");

		String printed = run("-m", "convert", "-s", in.getPath(), "-e", "xml");

		assertTrue(printed, printed.startsWith("usage: java -jar convert.jar"));
		// The root holds only the in folder, so no target folder was created when -t was missing.
		assertEquals(1, tmp.getRoot().list().length);
		assertEquals(1, in.list().length);
	}
}
