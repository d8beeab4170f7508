/*
 * Opens the database described by a location file through WriteDataToDB2 and refuses to go on
 * unless a local database was selected. It then writes size random samples to every tag, starting
 * at one time. The constructor does all the work, so creating the object performs the write, and
 * main maps success and failure to exit codes 0 and 1.
 */
package sample;

import agc.dbController.WriteDataToDB2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SampleDBWriter {
    WriteDataToDB2 wd2=new WriteDataToDB2();
    
    public SampleDBWriter(String plslocFileName,Date startDate,int size) throws Exception{
        //"C:/Program Files/Pleasure Server 4.0/location/tag5db.plsloc"のファイルを読み込むと仮定
        
        wd2.setDataBase(plslocFileName);
        
        //まず、DBデータを読み込んでいるか否かを確認    
        if(!(wd2.dbprop.isDBSelected)){
            // Both checks run before any writing, so a failed load or a non-local database ends in
            // an exception and nothing is written.
            throw new Exception("DB load error.");            
        }
        
        if(!(wd2.dbprop.isLocalDB)){
            throw new Exception("Network DB not support.");
        }
        
        writeData(startDate,size);

    }

    /**
    * 指定時刻から各タグにsize個の乱数データを書き込む
    *@param startDate データ開始の時刻
    *@param size データ数
    **/     
    private void writeData(Date startDate,int size) throws Exception{

        //タグ数
        int tagNum=wd2.dbprop.tagName.length;
        
        wd2.setWriteStartDate(startDate);//データ開始時刻
        wd2.setLastTimeInfoUpdate(false);
        wd2.setSilentMode(true);
        
        //時系列データ
        float[] data=new float[size];
        
        //タグごとにデータを書き込む
        for(int i=0;i<tagNum;i++){
            
            System.out.println(wd2.dbprop.tagName[i]+"を書き込み。");
            
            //タグ番号に乱数を加えた値
            for(int j=0;j<size;j++){
                // Tag index i gets values in [i, i+1), so the third tag (i = 2) holds numbers from
                // 2.0 up to, but not including, 3.0.
                data[j]=(float)(i+Math.random());
                
            }
            //最後のタグの書き込み時だけ時刻情報を更新する
            if(i==tagNum-1){
                // The flag stays false for every earlier tag and is switched on just before the
                // final addData; with no tags, nothing is written at all.
                wd2.setLastTimeInfoUpdate(true);
            }
            wd2.addData(data,wd2.dbprop.tagName[i]);
        }
    }
    
    public static void main(String[] argv) {
        
    String plslocFileName =argv.length > 0 ? argv[0] : "C:/Program Files/Pleasure Server 4.0/location/tag5db.plsloc";
    SimpleDateFormat sd=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    
    try {
        Date startDate=sd.parse("2007/1/1 0:00:00");
        new SampleDBWriter(plslocFileName,startDate,150000);                    
        System.exit(0);
        
    } catch (Exception e) {
        e.printStackTrace();
    }
    // Reached only when the write fails.
    System.exit(1);
    }
    
    
}
