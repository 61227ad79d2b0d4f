/*
 * Appends timestamped lines to a log file in the working directory, echoes them to standard output
 * and rotates the file by size. Every addlog call goes through logLimits, which checks the file
 * size only once per 100 calls and, at 10 MB or more, shifts the numbered backups before writing.
 * The shared date formatter and call counter are used only inside synchronized static methods.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class gmrcdbg {
    private static String logFile="gmrcuex.log";
    private static String logFileBase="gmrcuex";
    private static String logFileExt=".log";
    private static long logLimitSize=10*1024*1024; // 10MB (tamaño maximo del log)
    private static long logCallsCheckLimitSize=100; // comprobamos tamaño log cada x llamadas
    /**
     * Rotation keeps gmrcuex-1.log through gmrcuex-6.log, and the sixth is deleted on each
     * rotation.
     */
    private static int logLimitNum=6; // 0 y el resto, si hemos llegado a num se borra el ultimo.

    // fecha de arranque
    private static final DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm.ss");
    private static Date init = new Date();


    
    private static int logLimitsCtr=0;
    /**
     * Walks from the highest number down: with the limit of 6 it deletes -6, renames -5 to -6 and
     * so on through -1 to -2, then renames the live file to -1, so the next FileWriter starts a
     * new file. It is not synchronized itself and relies on the lock held by addlog.
     */
    private static void logLimits() {
        logLimitsCtr++;
        if (logLimitsCtr < logCallsCheckLimitSize) {return;}
        logLimitsCtr=0;
        File flog = new File(logFile);
        if (flog.length() < logLimitSize) {return;}
        int iCTR=logLimitNum;
        while (true) {
            File fnow;
            if (iCTR==0) {
                fnow=new File(logFile);
            } else {
                fnow=new File(logFileBase+"-"+iCTR+logFileExt);
            }
            
            if (iCTR == logLimitNum) {
                fnow.delete();
            } else {
                fnow.renameTo(new File(logFileBase+"-"+(iCTR+1)+logFileExt));
            }
            if (iCTR==0)
                return;
            iCTR--;
        }
    }


    /**
     * Returns the time the class was loaded, formatted, not an elapsed duration.
     */
    public static synchronized String getUpTime() {
        return "["+df.format(init)+"]";
    }




    public static synchronized String formatlinelog(String msg){
        // Lines that already start with '[' are returned unchanged, with no timestamp or line
        // break added.
        if (msg.startsWith("[")) return msg;
        Date now = new Date();
        // The thread id in hex is left-padded to five characters; for example, id 26 becomes '
        // 1a'.
        String sThrd="     "+Long.toHexString(Thread.currentThread().getId());
        try {sThrd=sThrd.substring(sThrd.length()-5);} catch(Exception e) {}
        return "["+df.format(now)+" "+sThrd+"] "+msg+"\r\n";
    }

    public static synchronized void addlog(String msg){
        FileWriter aWriter = null;
        try{
            logLimits();
            aWriter = new FileWriter(logFile, true);
            String linelog=formatlinelog(msg);
            aWriter.write(linelog);
            System.out.print(linelog);
            aWriter.flush();
            aWriter.close();
        }catch(Exception e){
            System.out.println(stack2string(e));
        }finally{
            try { if (aWriter!=null) aWriter.close(); } catch(Exception e) {}
        }
    }



    private static String stack2string(Exception e) {
        try {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return "------\r\n" + sw.toString() + "------\r\n";
        } catch (Exception e2) {
            return "bad stack2string";
        }
   }









    
    /**
     * iSize is an end offset, not a count. Each output line starts with its first offset, holds up
     * to eight unpadded hex bytes and ends with the last offset shown. An empty range yields only
     * a closing ']:' followed by iOffset-1.
     */
    public static String debug_bytes(byte data[], int iOffset,int iSize){
        String sResult="\r\n";
        int iONLINE=0;
        while (iOffset < iSize) {
            if (iONLINE == 0) {
                sResult+=" "+iOffset+":[ ";
                iONLINE=1;
            }
            sResult+=Integer.toHexString(data[iOffset]&0xff)+" ";
            iOffset++;iONLINE++;
            if (iONLINE>8 && iOffset<iSize) {
                sResult+="]:"+(iOffset-1)+" \r\n";
                iONLINE=0;
            }
        }
        sResult+="]:"+(iOffset-1)+" \r\n";
        return sResult;

    }
}
