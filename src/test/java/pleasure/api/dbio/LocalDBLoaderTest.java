/*
 * Checks LocalDBLoader against a small DB that WriteDataToDB2 fills in a temporary folder: the
 * printed summary, the three read methods and the error codes. Each test's .plsloc has a base
 * layer of 100 one-minute samples from 2007/01/01 00:00:00. write stores samples into Tag-1 from
 * that time, then reloads the loader so it sees the saved time info. getErrorCode is read after
 * each call and reports the latest one.
 */
package pleasure.api.dbio;

import static org.junit.Assert.*;

import agc.dbController.WriteDataToDB2;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class LocalDBLoaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private String plsloc;
	private Date start;
	private LocalDBLoader loader = new LocalDBLoader();

	/** A .plsloc for tags Tag-1..Tag-3, 60 s base layer of 100 samples, 600 s layer of 10. */
	public static String writePlsloc(File dir, String extra) throws Exception {
		File file = new File(dir, "test.plsloc");
		// The route "db" is relative, so dBProp resolves it against this file's folder; extra
		// comes last, and Properties.load keeps the last value of a repeated key, so an extra
		// Layer1 line replaces the one above.
		Files.writeString(file.toPath(), "DataBaseRouteDirectory=db\nTagName=Tag-1, Tag-2, Tag-3\n"
				+ "Layer1=min,60,100\nLayer2=10min,600,10\n" + extra);
		return file.getPath();
	}

	@Before
	public void setUp() throws Exception {
		plsloc = writePlsloc(folder.getRoot(), "");
		start = sd.parse("2007/01/01 00:00:00");
	}

	private void write(float... data) throws Exception {
		WriteDataToDB2 writer = new WriteDataToDB2();
		writer.setDataBase(plsloc);
		writer.setWriteStartDate(start);
		writer.addData(data, "Tag-1");
		loader.setDB(plsloc);
	}

	private Date minutes(int n) {
		return new Date(start.getTime() + n * 60000L);
	}

	@Test
	public void summaryOfEmptyAndWrittenDB() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// The loader's summaries and the writer's line all go to standard output, so it is
		// captured, and it is restored in finally even if a call throws.
		System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
		try {
			loader.setDB(plsloc);
			write(1f, 2f, 3f);
		} finally {
			System.setOut(out);
		}
		String text = captured.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains("Number of tag   =3\nSampling time   =60[sec]\n"));
		assertTrue(text.contains("Start date      =null\nLast date       =null\n"));
		assertTrue(text.contains("1\t60[sec]\tmin\t100\n2\t600[sec]\t10min\t10\n"));
		assertTrue(text.contains("Start date       =2007/01/01 00:00:00\nLast date       =2007/01/01 00:02:00\n"));
		assertEquals(0, loader.getErrorCode());
		assertEquals(60, loader.getSamplingTime());
	}

	@Test
	public void changedTimingDataKeepsFirstSampleAndChanges() throws Exception {
		write(1f, 1f, 2f, 2f, 2f, 3f);
		// Samples 1,1,2,2,2,3 fall at minutes 0 to 5; only the first sample and each change are
		// kept as date/value pairs, and the test expects code 3, matching the three pairs.
		String[] expected = {"2007/01/01-00:00:00", "1.0", "2007/01/01-00:02:00", "2.0", "2007/01/01-00:05:00", "3.0"};
		assertArrayEquals(expected, loader.getChangedTimingData("Tag-1", start, 6));
		assertEquals(3, loader.getErrorCode());
		// An end date of minute 5 gives the same pairs as a count of 6, so the end date is
		// included.
		assertArrayEquals(expected, loader.getChangedTimingData("Tag-1", start, minutes(5)));
	}

	@Test
	public void skipDataTakesEveryThinoutPlusOneSample() throws Exception {
		write(0f, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f);
		// A thinout of 2 takes every third sample, so 3 values from minute 0 are samples 0, 3 and
		// 6.
		assertArrayEquals(new float[] {0f, 3f, 6f}, loader.getSkipData("Tag-1", start, 3, 2), 0f);
		// Minutes 1 to 7 with thinout 1 give samples 1, 3, 5 and 7, the end included, and code 4
		// follows the four values.
		assertArrayEquals(new float[] {1f, 3f, 5f, 7f}, loader.getSkipData("Tag-1", minutes(1), minutes(7), 1), 0f);
		assertEquals(4, loader.getErrorCode());
	}

	@Test
	public void calculateDataSkipsMissingSamples() throws Exception {
		write(1f, -9999f, 3f, 5f, 7f, 9f);
		// Groups of 3 give 2 values with -9999 left out: the first group averages 1 and 3 to 2 and
		// has maximum 3, the second gives 7 and 9.
		assertArrayEquals(new float[] {2f, 7f}, loader.getCalculateData("Tag-1", start, 2, 3, LocalDBLoader.AVERAGE), 0f);
		assertArrayEquals(new float[] {3f, 9f}, loader.getCalculateData("Tag-1", start, 2, 3, LocalDBLoader.MAXIMUM), 0f);
		// Minutes 0 to 3 cover 4 samples, so the second group holds only the 5.
		assertArrayEquals(new float[] {1f, 5f}, loader.getCalculateData("Tag-1", start, minutes(3), 3, LocalDBLoader.MINIMUM), 0f);
	}

	private void assertError(int code, ThrowingRunnable call) {
		assertThrows(Exception.class, call);
		assertEquals(code, loader.getErrorCode());
	}

	@Test
	public void loadErrors() throws Exception {
		assertError(-101, () -> loader.getSamplingTime());
		assertError(-101, () -> loader.setDB(new File(folder.getRoot(), "missing.plsloc").getPath()));
		assertError(-101, () -> loader.setDB(writePlsloc(folder.getRoot(), "Layer1=min,sixty,100\n")));
		assertError(-102, () -> loader.setDB(writePlsloc(folder.getRoot(), "LocalDB=false\n")));
		assertError(-103, () -> loader.setDB(writePlsloc(folder.getRoot(), "Msec=true\n")));
	}

	@Test
	public void readErrors() throws Exception {
		assertError(-101, () -> loader.getChangedTimingData("Tag-1", start, 1));
		// Calculation type 3 is expected to give -108 even with no DB loaded.
		assertError(-108, () -> loader.getCalculateData("Tag-1", start, 1, 1, 3));
		write(1f, 2f);
		assertError(-104, () -> loader.getSkipData("Tag-9", start, 1, 0));
		assertError(-105, () -> loader.getChangedTimingData("Tag-1", minutes(-1), 1));
		assertError(-106, () -> loader.getChangedTimingData("Tag-1", start, 101));
		// Four values with thinout 2 from minute 91 would reach sample 100, one past the last.
		assertError(-106, () -> loader.getSkipData("Tag-1", minutes(91), 4, 2));
		assertError(-106, () -> loader.getCalculateData("Tag-1", minutes(90), 4, 3, LocalDBLoader.AVERAGE));
		// Tag-2 is listed but has no file, since only Tag-1 has been written.
		assertError(-107, () -> loader.getChangedTimingData("Tag-2", start, 1));
		assertError(-108, () -> loader.getCalculateData("Tag-1", start, 1, 1, 3));
		assertError(-109, () -> loader.getChangedTimingData("Tag-1", minutes(2), minutes(1)));
		assertError(-109, () -> loader.getSkipData("Tag-1", minutes(4), start, 1));
		assertError(-109, () -> loader.getCalculateData("Tag-1", minutes(6), start, 3, LocalDBLoader.AVERAGE));
	}
}
