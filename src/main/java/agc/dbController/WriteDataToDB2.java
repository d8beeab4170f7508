package agc.dbController;

import agc.tool.accessdatabase.dBProp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

/**
 * Writes time-series data of one tag at a time into a local DB described by a .plsloc file.
 */
public class WriteDataToDB2 {
	public dBProp dbprop = new dBProp();
	private Date writeStartDate;
	private boolean lastTimeInfoUpdate = true;
	private boolean silentMode = false;
	private boolean confirmStartDateWhenFirstDataWriting = true;

	public boolean setDataBase(String plslocFileName) {
		return dbprop.setDataBase(plslocFileName);
	}

	/** Time of the first sample of the next addData. */
	public void setWriteStartDate(Date writeStartDate) {
		this.writeStartDate = writeStartDate;
	}

	/** When true, StartDate and LatestDate are saved to the timeinfo file after each write. */
	public void setLastTimeInfoUpdate(boolean lastTimeInfoUpdate) {
		this.lastTimeInfoUpdate = lastTimeInfoUpdate;
	}

	public void setSilentMode(boolean silentMode) {
		this.silentMode = silentMode;
	}

	/**
	 * When true, a DB without start date takes the write start date as its start date on the first
	 * write. When false, such a write throws.
	 */
	public void setConfirmStartDateWhenFirstDataWriting(boolean confirm) {
		this.confirmStartDateWhenFirstDataWriting = confirm;
	}

	/**
	 * Sample j is the value at write start + j x sampling time. Layer 0 holds every sample; a
	 * further layer holds those whose address falls on its own sampling time.
	 */
	public void addData(float[] data, String tagName) throws Exception {
		if (!Arrays.asList(dbprop.tagName).contains(tagName)) {
			throw new Exception("Tag not exists. TagName=" + tagName);
		}
		Date startDate = dbprop.startDateOfDataBase;
		if (startDate == null) {
			if (!confirmStartDateWhenFirstDataWriting) {
				throw new Exception("DB has no start date.");
			}
			startDate = writeStartDate;
		}
		long unit = dbprop.isMsec ? 1L : 1000L;
		long samplingMsec = dbprop.samplingTime * unit;
		if (writeStartDate.getTime() < startDate.getTime()) {
			throw new Exception("Out of date range. (before start date of DB)");
		}
		long address = (writeStartDate.getTime() - startDate.getTime()) / samplingMsec;
		if (address + data.length > dbprop.dataDrawSizeOfLayer[0]) {
			throw new Exception("Out of data range. (after end of DB)");
		}
		for (int i = 0; i < dbprop.samplingTimeOfLayer.length; i++) {
			int ratio = dbprop.samplingTimeOfLayer[i] / dbprop.samplingTime;
			File file = new File(dbprop.dataBaseRouteDirectory, "layerdata/" + dbprop.dataDirectoryOfLayer[i] + "/" + tagName);
			if (!file.exists()) createTagFile(file, dbprop.dataDrawSizeOfLayer[i]);
			// The samples that fall on this layer's sampling time stand side by side in its file.
			long first = (address + ratio - 1) / ratio;
			ByteBuffer buf = ByteBuffer.allocate(data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
			for (long a = first * ratio; a < address + data.length; a += ratio) {
				buf.putFloat(data[(int) (a - address)]);
			}
			try (RandomAccessFile ra = new RandomAccessFile(file, "rw")) {
				ra.seek(8 + first * 4);
				ra.write(buf.array(), 0, buf.position());
			}
		}
		dbprop.startDateOfDataBase = startDate;
		Date lastDate = new Date(writeStartDate.getTime() + (data.length - 1) * samplingMsec);
		if (dbprop.latestDateOfDataBase == null || lastDate.after(dbprop.latestDateOfDataBase)) {
			dbprop.latestDateOfDataBase = lastDate;
		}
		if (!silentMode) {
			System.out.println(tagName + ": " + data.length + " samples from " + writeStartDate);
		}
		if (lastTimeInfoUpdate) saveTimeInfo();
	}

	/** A new tag file: an 8-byte header, then size samples of -9999. */
	private void createTagFile(File file, int size) throws Exception {
		file.getParentFile().mkdirs();
		ByteBuffer buf = ByteBuffer.allocate(8 + size * 4).order(ByteOrder.LITTLE_ENDIAN);
		buf.position(8);
		while (buf.hasRemaining()) buf.putFloat(-9999f);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(buf.array());
		}
	}

	private void saveTimeInfo() throws Exception {
		SimpleDateFormat sd = new SimpleDateFormat(dBProp.TIME_FORMAT);
		Properties timeInfo = new Properties();
		timeInfo.setProperty("StartDate", sd.format(dbprop.startDateOfDataBase));
		timeInfo.setProperty("LatestDate", sd.format(dbprop.latestDateOfDataBase));
		try (OutputStream out = new FileOutputStream(new File(dbprop.dataBaseRouteDirectory, "timeinfo"))) {
			timeInfo.store(out, null);
		}
	}
}
