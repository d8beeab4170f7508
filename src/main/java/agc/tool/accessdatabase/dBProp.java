package agc.tool.accessdatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * Holds the description of a time-series DB, read from a .plsloc properties file, and its time
 * info, read from the file "timeinfo" in the DB's route folder.
 */
public class dBProp {
	/** Format of StartDate and LatestDate in the timeinfo file. */
	public static final String TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";
	public boolean isDBSelected = false;
	public boolean isLocalDB = true;
	public boolean isMsec = false;
	/** Sampling time of the base layer (index 0). */
	public int samplingTime;
	public String dataBaseFileName;
	public String dataBaseRouteDirectory;
	public String[] tagName;
	/** null while the DB holds no data. */
	public Date startDateOfDataBase;
	public Date latestDateOfDataBase;
	public int[] samplingTimeOfLayer;
	public int[] dataDrawSizeOfLayer;
	public String[] dataDirectoryOfLayer;

	/**
	 * Loads the description. Returns false, with isDBSelected false, when the file cannot be read
	 * or parsed.
	 */
	public boolean setDataBase(String plslocFileName) {
		isDBSelected = false;
		try {
			File plsloc = new File(plslocFileName);
			Properties prop = load(plsloc);
			File route = new File(prop.getProperty("DataBaseRouteDirectory").trim());
			if (!route.isAbsolute()) route = new File(plsloc.getAbsoluteFile().getParentFile(), route.getPath());
			isLocalDB = Boolean.parseBoolean(prop.getProperty("LocalDB", "true").trim());
			isMsec = Boolean.parseBoolean(prop.getProperty("Msec", "false").trim());
			tagName = prop.getProperty("TagName").trim().split("\\s*,\\s*");
			ArrayList<String[]> layers = new ArrayList<String[]>();
			for (int n = 1; prop.getProperty("Layer" + n) != null; n++) {
				layers.add(prop.getProperty("Layer" + n).trim().split("\\s*,\\s*"));
			}
			dataDirectoryOfLayer = new String[layers.size()];
			samplingTimeOfLayer = new int[layers.size()];
			dataDrawSizeOfLayer = new int[layers.size()];
			for (int i = 0; i < layers.size(); i++) {
				dataDirectoryOfLayer[i] = layers.get(i)[0];
				samplingTimeOfLayer[i] = Integer.parseInt(layers.get(i)[1]);
				dataDrawSizeOfLayer[i] = Integer.parseInt(layers.get(i)[2]);
			}
			samplingTime = samplingTimeOfLayer[0];
			File timeInfoFile = new File(route, "timeinfo");
			Properties timeInfo = timeInfoFile.exists() ? load(timeInfoFile) : new Properties();
			SimpleDateFormat sd = new SimpleDateFormat(TIME_FORMAT);
			String start = timeInfo.getProperty("StartDate");
			String latest = timeInfo.getProperty("LatestDate");
			startDateOfDataBase = start == null ? null : sd.parse(start);
			latestDateOfDataBase = latest == null ? null : sd.parse(latest);
			dataBaseFileName = plslocFileName;
			dataBaseRouteDirectory = route.toPath().normalize().toString();
			isDBSelected = true;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private static Properties load(File file) throws Exception {
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			prop.load(in);
		}
		return prop;
	}
}
