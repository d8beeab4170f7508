/*
 * Writes size samples to one named tag of a local database opened from a location file, with the
 * same load checks as SampleDBWriter. The time-info flag is set before the single addData call.
 * The samples form steps, each holding one random level for 100 samples.
 */
package sample;

import agc.dbController.WriteDataToDB2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SampleDBWriter2 {
	WriteDataToDB2 wd2=new WriteDataToDB2();
	
	public SampleDBWriter2(String plslocFileName,String tagName,Date startDate,int size) throws Exception{
		//"C:/Program Files/Pleasure Server 4.0/location/tag5db.plsloc"のファイルを読み込むと仮定
		
		wd2.setDataBase(plslocFileName);
		
		//まず、DBデータを読み込んでいるか否かを確認	
		if(!(wd2.dbprop.isDBSelected)){
			throw new Exception("DB load error.");			
		}
		
		if(!(wd2.dbprop.isLocalDB)){
			throw new Exception("Network DB not support.");
		}
		
		
		writeData(tagName, startDate,size);

	}

	/**
	* 指定時刻から指定タグにsize個の乱数データを書き込む
	*@param tagName 書き込むタグ名
	*@param startDate データ開始の時刻
	*@param size データ数
	**/	
	private void writeData(String tagName,Date startDate,int size) throws Exception{

		//タグ数
		int tagNum=wd2.dbprop.tagName.length;
		
		wd2.setWriteStartDate(startDate);//データ開始時刻
		wd2.setLastTimeInfoUpdate(true);
		wd2.setSilentMode(true);
		wd2.setConfirmStartDateWhenFirstDataWriting(false);
		
		//時系列データ
		float[] data=new float[size];
		
		int value=0;

		//100個ごとに0～99の乱数値を変える
		for(int i=0;i<size;i++){
			// A new integer from 0 to 99 is drawn at indexes 0, 100, 200 and so on, so main's
			// 150000 samples make 1500 flat steps.
			if(i%100==0) value=(int)(Math.random()*100);
			data[i]=value;
		}
		
		wd2.addData(data,tagName);
	}
	
	public static void main(String[] argv) {
		
		String plslocFileName =argv.length > 0 ? argv[0] : "C:/Program Files/Pleasure Server 4.0/location/tag5db.plsloc";
		SimpleDateFormat sd=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		
		try {
				Date startDate=sd.parse("2007/9/1 0:00:00");
				new SampleDBWriter2(plslocFileName,"Tag-1",startDate,150000);
				System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when the write fails.
		System.exit(1);
		
	}
	
	
}
