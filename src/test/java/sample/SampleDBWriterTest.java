/*
 * Runs the sample writers against a temporary DB and checks the tag files and time info.
 * SampleDBWriter fills all three tags, then SampleDBWriter2 overwrites one tag from a later time.
 * The loader and a freshly loaded dBProp read the results back.
 */
package sample;

import static org.junit.Assert.*;

import agc.tool.accessdatabase.dBProp;
import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import pleasure.api.dbio.LocalDBLoader;
import pleasure.api.dbio.LocalDBLoaderTest;

public class SampleDBWriterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private String plsloc;
	private Date start;

	@Before
	public void setUp() throws Exception {
		// The repeated Layer1 and Layer2 keys replace the defaults: 300 base samples, 30
		// ten-minute samples.
		plsloc = LocalDBLoaderTest.writePlsloc(folder.getRoot(), "Layer1=min,60,300\nLayer2=10min,600,30\n");
		start = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2007/01/01 00:00:00");
	}

	private Date minutes(int n) {
		return new Date(start.getTime() + n * 60000L);
	}

	/**
	 * A new dBProp rereads timeinfo from disk, showing what was saved.
	 */
	private dBProp saved() {
		dBProp prop = new dBProp();
		assertTrue(prop.setDataBase(plsloc));
		return prop;
	}

	@Test
	public void sampleDBWriterFillsEveryTagAndSavesTimeInfo() throws Exception {
		new SampleDBWriter(plsloc, start, 150);
		LocalDBLoader loader = new LocalDBLoader(plsloc);
		for (int i = 0; i < 3; i++) {
			for (float value : loader.getSkipData("Tag-" + (i + 1), start, 150, 0)) {
				assertTrue(value >= i && value < i + 1);
			}
			// Sample 150 was never written and still reads -9999, the fill value of a new tag
			// file.
			assertEquals(-9999f, loader.getSkipData("Tag-" + (i + 1), minutes(150), 1, 0)[0], 0f);
		}
		assertEquals(start, saved().startDateOfDataBase);
		assertEquals(minutes(149), saved().latestDateOfDataBase);
	}

	@Test
	public void sampleDBWriter2WritesStepsIntoAnExistingDB() throws Exception {
		assertThrows(Exception.class, () -> new SampleDBWriter2(plsloc, "Tag-2", start, 150));
		assertFalse(new File(folder.getRoot(), "db").exists());
		new SampleDBWriter(plsloc, start, 150);
		new SampleDBWriter2(plsloc, "Tag-2", minutes(10), 250);
		float[] v = new LocalDBLoader(plsloc).getSkipData("Tag-2", start, 261, 0);
		assertTrue(v[9] >= 1f && v[9] < 2f);
		assertEquals(-9999f, v[260], 0f);
		try (RandomAccessFile layer2 = new RandomAccessFile(new File(folder.getRoot(), "db/layerdata/10min/Tag-2"), "r")) {
			for (int i = 10; i < 260; i++) {
				// From minute 10 the values step every 100 samples, so sample 125 must equal
				// sample 110.
				int step = (i - 10) / 100 * 100 + 10;
				assertEquals(v[step], v[i], 0f);
				assertTrue(v[i] == (int) v[i] && v[i] >= 0f && v[i] < 100f);
				if (i % 10 == 0) {
					// The 10min file holds every tenth base sample after an 8-byte header, so
					// sample i sits at 8 + i/10*4, stored little-endian, hence reverseBytes.
					layer2.seek(8 + i / 10 * 4);
					assertEquals(v[i], Float.intBitsToFloat(Integer.reverseBytes(layer2.readInt())), 0f);
				}
			}
		}
		assertEquals(minutes(259), saved().latestDateOfDataBase);
	}

	@Test
	public void unknownTagAndPastTheEndAreRefusedBeforeWriting() throws Exception {
		new SampleDBWriter(plsloc, start, 10);
		assertThrows(Exception.class, () -> new SampleDBWriter2(plsloc, "Tag-9", start, 10));
		// Minute 250 plus 51 samples ends at 301, past 300; the checks below show nothing was
		// written.
		assertThrows(Exception.class, () -> new SampleDBWriter2(plsloc, "Tag-1", minutes(250), 51));
		assertEquals(-9999f, new LocalDBLoader(plsloc).getSkipData("Tag-1", minutes(250), 1, 0)[0], 0f);
		assertEquals(minutes(9), saved().latestDateOfDataBase);
	}
}
