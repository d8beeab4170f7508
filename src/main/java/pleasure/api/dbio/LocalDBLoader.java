/*
 * Reads float samples for one tag from a local, second-resolution database whose layout comes from
 * a dBProp loaded from a plsloc file, so setDB must succeed before any reader is used. Each reader
 * checks the tag and turns the start date into a sample index from the DB start date and sampling
 * time. It then reads 4-byte floats from that tag's file in the first layer's folder, past an
 * 8-byte header. The readers return change points as date/value strings, every (thinout+1)-th
 * sample, or per-block average/maximum/minimum; the date-range overloads turn the range into a
 * count and call the count-based ones. errorCode is shared state: a negative code on failure, 0
 * after setDB, and the result count after a successful read.
 */
package pleasure.api.dbio;

import agc.tool.accessdatabase.dBProp;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class LocalDBLoader {
	/**
	 * Filled by setDB; every reader takes the start date, sampling time, layer folders and layer
	 * sizes from it.
	 */
	private dBProp dbprop = new dBProp();
	/**
	 * While true, setDB prints the loaded DB layout to standard output.
	 */
	private boolean debug = true;
	/**
	 * Nothing in this class sets this, so samples are decoded little-endian.
	 */
	private boolean isBigEndian = false;
	public static final int AVERAGE = 0;
	public static final int MAXIMUM = 1;
	public static final int MINIMUM = 2;
	/**
	 * Stays -1 until setDB succeeds; each failing path writes its own negative code before
	 * throwing.
	 */
	private int errorCode = -1;
	/**
	 * Used for change-point timestamps and puts a hyphen between date and time, unlike the display
	 * format in dispLoadedDBInfomation.
	 */
	private SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
	/**
	 * Holds the last float decoded by getFloatFromByte4, so it is overwritten on every sample.
	 */
	private float value;
	
	public LocalDBLoader(){};
	public LocalDBLoader(String plslocFileName) throws Exception{
		setDB(plslocFileName);
	}
	/**
	 * Checks run in order: load failure (-101), network DB (-102), millisecond DB (-103);
	 * errorCode becomes 0 only when all pass.
	 */
	public void setDB(String plslocFileName) throws Exception{
		boolean retval = dbprop.setDataBase(plslocFileName);
		if(retval != true){
			errorCode = -101;
			throw new Exception("DB information load error. ErrorCode=" + errorCode);
		}else if(dbprop.isLocalDB != true){
			errorCode = -102;
			throw new Exception("Not support exception. This class doesn't support networkDB. ErrorCode=" + errorCode);
		}else if(dbprop.isMsec == true){
			errorCode = -103;
			throw new Exception("Not support exception. This class doesn't support msecDB. ErrorCode=" + errorCode);
		}
		if(debug == true) this.dispLoadedDBInfomation();
		errorCode = 0;
	}
	
	/**
	 * Millisecond DBs are rejected in setDB, so the value returned here is in seconds.
	 */
	public int getSamplingTime() throws Exception{
		if(dbprop != null && dbprop.isDBSelected == true){
			return dbprop.samplingTime;
		}else{
			errorCode = -101;
			throw new Exception("DB is not loaded. ErrorCode=" + errorCode);
		}
	}

	public int getErrorCode(){
		return errorCode;
	}

	private void dispLoadedDBInfomation(){
		if(dbprop != null && dbprop.isDBSelected == true){
			System.out.println("---------DB basic information--------");
			System.out.println("Plsloc filename	=" + dbprop.dataBaseFileName);
			System.out.println("Route folder    =" + dbprop.dataBaseRouteDirectory);
			System.out.println("Number of tag   =" + dbprop.tagName.length);
			// This local format shadows the field and uses a space between date and time.
			SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String timeUnit = "[sec]";
			if(dbprop.isMsec == true) timeUnit = "[msec]"; 
			System.out.println("Sampling time   =" + dbprop.samplingTime + timeUnit);
			System.out.println("---------Date information--------");
			if(dbprop.startDateOfDataBase == null)
				System.out.println("Start date      =null");
			else
				System.out.println("Start date       =" + sd.format(dbprop.startDateOfDataBase));
			if(dbprop.latestDateOfDataBase == null)
				System.out.println("Last date       =null");
			else
				System.out.println("Last date       =" + sd.format(dbprop.latestDateOfDataBase));

			System.out.println("---------Layer information--------");
			System.out.println("layerNum,samplingTime,folderName,dataSize");
			// One row per layer; the readers use only layer 0.
			for(int i=0; i<dbprop.samplingTimeOfLayer.length; i++){
				System.out.println((i+1) + "\t" + dbprop.samplingTimeOfLayer[i] + timeUnit + "\t" + dbprop.dataDirectoryOfLayer[i] + "\t" + dbprop.dataDrawSizeOfLayer[i]);
			}
		}else{
			System.out.println("DB is not loaded.");
		}
	}
	
	/**
	 * Linear search over the tag names: it returns true on the first match and throws -104
	 * otherwise, so callers rely on the exception and ignore the result.
	 */
	private boolean tagExistCheck(String tagName) throws Exception {
		if(dbprop != null && dbprop.isDBSelected == true){
			boolean tagExistCheck = false;
			for(int i=0; i<dbprop.tagName.length; i++){
				if(tagName.equals(dbprop.tagName[i])){
					tagExistCheck = true;
					return true;
				}
			}if(tagExistCheck == false){
				errorCode = -104;
				throw new Exception("Tag not exists. ErrorCode=" + errorCode + " TagName=" + tagName);
			}
		}else{
			errorCode = -101;
			throw new Exception("DB is not loaded. ErrorCode=" + errorCode);
		}
		return false;
	}
	
	public String[] getChangedTimingData(String tagName, Date startDate, int size) throws Exception{
		if(dbprop != null && dbprop.isDBSelected == true){
			tagExistCheck(tagName);
			if(startDate.getTime() < dbprop.startDateOfDataBase.getTime()){
				errorCode = -105;
				throw new Exception("Out of date range. (before start date of DB) ErrorCode=" + errorCode);
			}else{
				// The offset is truncated to whole samples; with a 10 s sampling time, a start
				// 3,605 s after the DB start gives 3605000 / 10000 = 360.
				long pitch_msec = startDate.getTime() - dbprop.startDateOfDataBase.getTime();
				int address = (int)(pitch_msec / (dbprop.samplingTime*1000));
				System.out.println("Load start address=\t" + address);
				// The whole window must lie within layer 0's sample count: address 360 with size
				// 50 needs at least 410 samples.
				if(address + size > dbprop.dataDrawSizeOfLayer[0]){
					errorCode = -106;
					throw new Exception("Out of data range. (after end date of DB) ErrorCode=" + errorCode);
				}
				// Each tag has its own file under the root folder, at layerdata/<layer 0
				// folder>/<tag name>.
				File file = new File(dbprop.dataBaseRouteDirectory, "layerdata/" + dbprop.dataDirectoryOfLayer[0] + "/" + tagName);
				if(!file.exists()){
					errorCode = -107;
					throw new Exception("File not exist. " + file.getAbsolutePath());
				}
				RandomAccessFile ra = new RandomAccessFile(file, "r");
				// 8-byte header, then one 4-byte float per sample
				address = 8 + address*4;
				float[] data = new float[size];
				byte[] byte4 = new byte[4];	
				// A single seek is enough here because the samples are read one after another.
				ra.seek(address);
				for(int i=0; i<size; i++){
					ra.read(byte4);			
					data[i] = getFloatFromByte4(byte4);
				}
				ra.close();
				Vector<DataSet> vect = new Vector<DataSet>();
				float oldValue = -9999f;
				// Keeps the first sample and then each sample that differs from the one before it;
				// values 1, 1, 2, 2, 1 give entries at i = 0, 2 and 4. Timestamps are startDate
				// plus i sampling periods, so they keep any sub-sample offset of startDate.
				for(int i=0; i<size; i++){
					if(i==0){
						oldValue = data[0];
						vect.addElement(new DataSet(startDate.getTime(), data[0]));
					}
					else{
						if(data[i] != oldValue){
							oldValue = data[i];
							vect.addElement(new DataSet(startDate.getTime()+dbprop.samplingTime*i*1000L, data[i]));
						}
					}
				}
				// The pairs are flattened: even indexes hold formatted dates and odd indexes hold
				// the values as strings.
				String[] retval = new String[vect.size()*2];
				int count = 0;
				Date tmpDate = new Date();
				for(int i=0; i<vect.size(); i++){
					tmpDate.setTime(vect.elementAt(i).date);
					retval[count] = sd.format(tmpDate);
					count++;
					retval[count] = vect.elementAt(i).value + "";
					count++;
				}
				
				// On success errorCode holds the number of pairs, which is half the array length.
				errorCode = vect.size();
				return retval;
			}
		}else{
			errorCode = -101;
			throw new Exception("DB is not loaded. ErrorCode=" + errorCode);
		}
	}
	public String[] getChangedTimingData(String tagName, Date startDate, Date endDate) throws Exception{
		if(dbprop != null && dbprop.isDBSelected == true){
			int sampTimeSec = dbprop.samplingTime;
			// Both ends are inclusive: 48 hours at 60 s gives 2880, so 2881 samples are read.
			// Integer division truncates toward zero, so an end less than one period before the
			// start still reads one sample; only an end one or more periods early gives -109.
			int size = (int)((endDate.getTime()-startDate.getTime())/(sampTimeSec*1000L));
			if(size+1<1){
				errorCode = -109;
				throw new Exception("Opportunity is not correct. ErrorCode=" + errorCode);
			}
			return getChangedTimingData(tagName, startDate, size+1);
		}else{
			errorCode = -101;
			throw new Exception("DB is not loaded. ErrorCode=" + errorCode);
		}
	}

	
	/**
	 * One change point: a millisecond timestamp and the sample value.
	 */
	private class DataSet{
		public long date;
		public float value;
		public DataSet(long date, float value){
			this.date = date;
			this.value = value;
		}
	}
	
	/**
	 * Takes every (thinout+1)-th sample, so thinout 0 reads all samples and thinout 2 reads
	 * samples 0, 3, 6 and so on. The range check ends at the last sample read, and afterwards
	 * errorCode holds size.
	 */
	public float[] getSkipData(String tagName, Date startDate, int size, int thinout) throws Exception{
		if(dbprop != null && dbprop.isDBSelected == true){
			tagExistCheck(tagName);
			if(startDate.getTime() < dbprop.startDateOfDataBase.getTime()){
				errorCode = -105;
				throw new Exception("Out of date range. (before start date of DB) ErrorCode=" + errorCode);
			}else{
				long pitch_msec = startDate.getTime() - dbprop.startDateOfDataBase.getTime();
				int address = (int)(pitch_msec / (dbprop.samplingTime*1000));
				System.out.println("Load start address=\t" + address);
				// With address 100, size 3 and thinout 2, the last index read is 106, so layer 0
				// must hold at least 107 samples.
				if(address + (thinout+1)*(size-1) + 1 > dbprop.dataDrawSizeOfLayer[0]){
					errorCode = -106;
					throw new Exception("Out of data range. (after end date of DB) ErrorCode=" + errorCode);
				}
				File file = new File(dbprop.dataBaseRouteDirectory, "layerdata/" + dbprop.dataDirectoryOfLayer[0] + "/" + tagName);
				if(!file.exists()){
					errorCode = -107;
					throw new Exception("File not exist. " + file.getAbsolutePath() + " ErrorCode=" + errorCode);
				}
				RandomAccessFile ra = new RandomAccessFile(file, "r");
				address = 8 + address*4;
				float[] data = new float[size];
				byte[] byte4 = new byte[4];	
				// Each read seeks again because the stride of 4*(thinout+1) bytes skips the
				// thinned samples.
				for(int i=0; i<size; i++){
					ra.seek(address);
					ra.read(byte4);			
					data[i] = getFloatFromByte4(byte4);
					address = address + 4*(thinout+1);
				}
				ra.close();
				errorCode = size;
				return data;
			}
		}else{
			errorCode = -101;
			throw new Exception("DB is not loaded. ErrorCode=" + errorCode);
		}
	}
	
	public float[] getSkipData(String tagName, Date startDate, Date endDate, int thinout) throws Exception{
		if(dbprop != null && dbprop.isDBSelected == true){
			int sampTimeSec = dbprop.samplingTime;
			// The step is (thinout+1) sampling periods: one hour at 60 s with thinout 4 gives
			// 3600000 / 300000 = 12, so 13 samples are read.
			int size = (int)((endDate.getTime()-startDate.getTime())/((thinout+1)*sampTimeSec*1000L));
			if(size+1<1){
				errorCode = -109;
				throw new Exception("Opportunity is not correct. ErrorCode=" + errorCode);
			}
			return getSkipData(tagName, startDate, size+1, thinout);
		}else{
			errorCode = -101;
			throw new Exception("DB is not loaded. ErrorCode=" + errorCode);
		}
	}

	public float[] getCalculateData(String tagName, Date startDate, Date endDate, int naverage, int calc_type) throws Exception{
		if(dbprop != null && dbprop.isDBSelected == true){
			int sampTimeSec = dbprop.samplingTime;
			// Each output covers naverage samples: one day at 60 s with naverage 60 gives 24, so
			// 25 blocks are read; a naverage of 0 makes this division throw ArithmeticException.
			int size = (int)((endDate.getTime()-startDate.getTime())/(naverage * sampTimeSec*1000L));
			if(size+1<1){
				errorCode = -109;
				throw new Exception("Opportunity is not correct. ErrorCode=" + errorCode);
			}
			return getCalculateData(tagName, startDate, size+1, naverage, calc_type);
		}else{
			errorCode = -101;
			throw new Exception("DB is not loaded. ErrorCode=" + errorCode);
		}
	}
	
	
	public float[] getCalculateData(String tagName, Date startDate, int size, int naverage, int calc_type) throws Exception{
		// The type is checked before the DB state, so an unsupported type reports -108 even when
		// no DB is loaded.
		if(calc_type != AVERAGE && calc_type != MAXIMUM && calc_type != MINIMUM){
			errorCode = -108;
			throw new Exception("Un supported calculation type=" + calc_type + " ErrorCode=" + errorCode);
		}
		if(dbprop != null && dbprop.isDBSelected == true){
			tagExistCheck(tagName);
			if(startDate.getTime() < dbprop.startDateOfDataBase.getTime()){
				errorCode = -105;
				throw new Exception("Out of date range. (before start date of DB) ErrorCode=" + errorCode);
			}else{
				long pitch_msec = startDate.getTime() - dbprop.startDateOfDataBase.getTime();
				int address = (int)(pitch_msec / (dbprop.samplingTime*1000));
				System.out.println("Load start address=\t" + address);
				// Blocks are contiguous and do not overlap, so the full naverage*size samples must
				// lie within layer 0.
				if(address + naverage*size > dbprop.dataDrawSizeOfLayer[0]){
					errorCode = -106;
					throw new Exception("Out of data range. (after end date of DB) ErrorCode=" + errorCode);
				}
				File file = new File(dbprop.dataBaseRouteDirectory, "layerdata/" + dbprop.dataDirectoryOfLayer[0] + "/" + tagName);
				if(!file.exists()){
					errorCode = -107;
					throw new Exception("File not exist. " + file.getAbsolutePath() + " ErrorCode=" + errorCode);
				}
				RandomAccessFile ra = new RandomAccessFile(file, "r");
				address = 8 + address*4;
				float[] data = new float[size];
				// Each block is read in one call into a buffer of naverage floats.
				byte[] byte_naverage4 = new byte[4*naverage];	
				for(int i=0; i<size; i++){
					ra.seek(address);
					ra.read(byte_naverage4);			
					data[i] = getAverageFloatFromByteArray(byte_naverage4, calc_type);
					address = address + 4*naverage;
				}
				ra.close();
				errorCode = size;
				return data;
			}
		}else{
			errorCode = -101;
			throw new Exception("DB is not loaded. ErrorCode=" + errorCode);
		}
	}

	
	/**
	 * Assembles the four bytes into the int bit pattern of an IEEE 754 float; in the little-endian
	 * branch the first byte is the least significant.
	 */
	private float getFloatFromByte4(byte[] byte4){
		if (isBigEndian) {
		    value = Float.intBitsToFloat(
		    	(byte4[0] & 0xff) << 24 | 
		    	(byte4[1] & 0xff) << 16 |
		    	(byte4[2] & 0xff) << 8 | 
		    	(byte4[3] & 0xff));
		}else{
		    value = Float.intBitsToFloat(
		    	(byte4[0] & 0xff) << 0  | 
		    	(byte4[1] & 0xff) << 8 | 
		    	(byte4[2] & 0xff) << 16 | 
		    	(byte4[3] & 0xff) << 24);
		}
		return value;
	}
	
	// -9999 marks a missing sample and is skipped
	private float getAverageFloatFromByteArray(byte[] byte_naverage4, int calc_type){
		// The buffer length is 4*naverage, so n is the number of samples in the block.
		int n = byte_naverage4.length/4;
		// Returned unchanged when every sample in the block is -9999.
		float average = -9999.0f;
		float[] data = new float[n];
		byte[] byte4 = new byte[4];	
		int available = 0;
		double total = 0;
		// Starts at -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive float, not
		// the most negative one.
		float maximum = -Float.MAX_VALUE;
		float minimum = Float.MAX_VALUE;
		for(int i=0; i<n; i++){
			System.arraycopy(byte_naverage4, i*4, byte4, 0, 4);
			data[i] = getFloatFromByte4(byte4);
			if(data[i] != -9999.0f){
				// The sum is kept in double, which rounds less when many floats are added.
				total += data[i];
				if(maximum<data[i]) maximum = data[i];
				if(minimum>data[i]) minimum = data[i];
				available++;
			}
		}
		// Only valid samples count: for 2, -9999 and 4, AVERAGE gives 3, MAXIMUM 4 and MINIMUM 2.
		if(available>0){
			if(calc_type == AVERAGE) average = (float)(total/available);
			else if(calc_type == MAXIMUM) average = maximum;
			else if(calc_type == MINIMUM) average = minimum;
			else average = -9999.0f;
		}
		return average;
	}

	public static void main(String[] argv){
		// The first argument overrides the default plsloc path.
		String plslocFileName = argv.length > 0 ? argv[0] : "C:/Program Files/Pleasure Server 4.0/location/tag100db.plsloc";
		LocalDBLoader test = new LocalDBLoader();
		try{
			test.setDB(plslocFileName);
			test.getSamplingTime();
			
			SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date startDate = sd.parse("2007/2/8 0:00:00");
			Date endDate = sd.parse("2007/2/10 0:00:00");
			// Reads change points for Tag-1 over a two-day range, then prints each date/value pair
			// with a 1-based index.
			String[] retval = test.getChangedTimingData("Tag-1", startDate, endDate);
			int n2 = retval.length/2;
			System.out.println("Change data timing data set size=" + n2);
			for(int i=0; i<n2; i++){
				System.out.println((i+1) + "\t" + retval[i*2]+ "\t" + retval[i*2+1]);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
