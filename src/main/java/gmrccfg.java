/*
 * Loads the server's settings from a properties file in the working directory and exposes them
 * through typed getters. The constructor presets a value for every scalar key, writes those
 * presets to the file when it does not exist, then loads the file over them, so values in the file
 * win and absent keys keep their presets. Small static parsers turn raw strings into ints and mode
 * codes, falling back to a default instead of throwing. Numbered field entries are packed into
 * parallel arrays that the getters index from one.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class gmrccfg {
	/**
	 * Relative name, so the file is resolved against the process working directory, which the
	 * constructor logs.
	 */
	private final String sFileConfig = "gmrcuex.ini";
	/**
	 * keySet and keys are overridden to return a sorted snapshot of the keys instead of hash-table
	 * order; the set returned by keySet is unmodifiable.
	 */
	private Properties properties=new Properties()
	{
			        @Override public Set<Object> keySet() {
			            return Collections.unmodifiableSet(new TreeSet<Object>(super.keySet()));
			        }
			        @Override public synchronized Enumeration<Object> keys() {
			            return Collections.enumeration(new TreeSet<Object>(super.keySet()));
			        }
	};
	private	String sSecret;
	private	int iPort;
	private	int dID;
	private	int dCONV_MODE;
	private	int dCONV_TIMEOUT;
	/**
	 * Codes for SERVER_DATA; the constructor maps "sql", "ws", "wsj1" and "wsj2" to the last four
	 * and any other text to NONE.
	 */
	public  final static int iDataMode_NONE=0x0;
	public  final static int iDataMode_SQL=0x1;
	public  final static int iDataMode_WS=0x2;
	public  final static int iDataMode_WSJ1=0x3;
	public  final static int iDataMode_WSJ2=0x4;
	private	int	iDataMode;
	private	String sSQL_Server;
	private	String sSQL_Mode;
	private	int	iSQL_Port;
	private	int	iSQL_Type;
		/**
		 * Each SQL_TYPE text is paired with the int code that iSQL_Type returns for it.
		 */
		public  final static String sSQL_Type_MS_2000="ms2000";
		public  final static int iSQL_Type_MS_2000=2000;
		public  final static String sSQL_Type_MS_2005="ms2005";
		public  final static int iSQL_Type_MS_2005=2005;
		public  final static String sSQL_Type_MS_2008="ms2008";
		public  final static int iSQL_Type_MS_2008=2008;
		public  final static String sSQL_Type_mysql="mysql";
		public  final static int iSQL_Type_mysql=501;
		public  final static String sSQL_Type_Oracle="oracle";
		public  final static int iSQL_Type_Oracle=401;
		public  final static String sSQL_Type_Oracle1="oracle1";
		public  final static int iSQL_Type_Oracle1=411;
		public  final static String sSQL_Type_Oracle2="oracle2";
		public  final static int iSQL_Type_Oracle2=421;
		public  final static String sSQL_Type_Oracle3="oracle3";
		public  final static int iSQL_Type_Oracle3=431;
	private	String sSQL_User;
	private	String sSQL_Pass;
	private	String sSQL_Db;
	private	String sSQL_Table;
	private	int	  iSQL_Distinct;
	private	String sSQL_F_Code;
	private	String sSQL_F_Pwd;
	private	String sSQL_F_Pwd_Type;
		public  final static int iSQL_F_Pwd_Type_Text=0x054;
		public  final static int iSQL_F_Pwd_Type_AB1=0x041;
	private	String sSQL_F_Pwd_Mode;
		/**
		 * Compare is also used as a switch label against the first character of SQL_F_PASS_MODE.
		 */
		public  final static int iSQL_F_Pwd_Mode_Ignore=0x049;
		public  final static int iSQL_F_Pwd_Mode_Compare=0x043;
	private	int	iSQL_Campos;
	/**
	 * Parallel arrays of length iSQL_Campos, filled by the constructor; slot n-1 holds the field
	 * the getters call n.
	 */
	private	String[] sSQL_F;
	private	int[] iSQL_F_Id;
	private	int[] iSQL_F_Id2;
	private	int[] iSQL_F_Id3;
	private	int[] iSQL_F_Mode;
		/**
		 * Each mode code doubles as the character that selects it as the first character of a
		 * SQL_F_n_MODE value.
		 */
		public  final static int iSQL_F_Mode_Required=0x052;
		public  final static int iSQL_F_Mode_Optional=0x04F;
		public  final static int iSQL_F_Mode_Fixed=0x046;
	private	String	sWSJ1_URL;
	private	String	sWSJ2_URL;

	public	String getSecret() { return sSecret; }
	public	int	   getPort() { return iPort; }
	public	int	   getDataMode() { return iDataMode; }
	/**
	 * A stored 0 means unset and yields 4112. This covers the preset "0" and any blank or
	 * unparsable SERVER_MODE.
	 */
	public	int	   getConvMode() { if(dCONV_MODE==0)return 4112; return dCONV_MODE; }
	/**
	 * 0 means unset and yields 7*15 = 105 seconds. When SERVER_TIMEOUT keeps its preset "100", the
	 * result is 100.
	 */
	public	int	   getConvTimeoutSecs() { if(dCONV_TIMEOUT==0)return 7*15; return dCONV_TIMEOUT; }
	public	String	getWSJ1_URL() { return sWSJ1_URL; }
	public	String	getWSJ2_URL() { return sWSJ2_URL; }
	public	String	getSQL_Server() { return sSQL_Server; }
	public	int	   	getSQL_Port() { return iSQL_Port; }
	public	String  getSQL_Mode() { return sSQL_Mode; }
	public	int	   	getSQL_Type() { return iSQL_Type; }
	public	String	getSQL_User() { return sSQL_User; }
	public	String	getSQL_Pass() { return sSQL_Pass; }
	public	String	getSQL_DB() { return sSQL_Db; }
	public	String	getSQL_Table() { return sSQL_Table; }
	/**
	 * Any nonzero SQL_DISTINCT, such as "1" or "-1", counts as true; blank parses to 0, which is
	 * false.
	 */
	public	boolean	getSQL_Distinct() { if(iSQL_Distinct==0)return false; return true; }
	public	String	getSQL_F_Code() { return sSQL_F_Code; }
	public	String	getSQL_F_Pwd() { return sSQL_F_Pwd; }
	/**
	 * Compare requires both strings non-null, a mode starting with the Compare character or 'c',
	 * 'U' or 'u', and a password field whose first character is not NUL. An empty string makes
	 * charAt throw, and the catch turns that into Ignore; for example, mode "c" with an empty
	 * SQL_F_PASS gives Ignore.
	 */
	public	int		getSQL_F_Pwd_Mode() 
		{
			try	{
				if(sSQL_F_Pwd == null ) return gmrccfg.iSQL_F_Pwd_Mode_Ignore;
				if(sSQL_F_Pwd_Mode == null ) return gmrccfg.iSQL_F_Pwd_Mode_Ignore;
				switch(sSQL_F_Pwd_Mode.charAt(0))
					{
					case gmrccfg.iSQL_F_Pwd_Mode_Compare:			
					case 'c':			
					case 'U':			
					case 'u':			
						if (sSQL_F_Pwd.charAt(0)!=0) return gmrccfg.iSQL_F_Pwd_Mode_Compare;
					}
				}
			catch (Exception x) {
				}
			return gmrccfg.iSQL_F_Pwd_Mode_Ignore;
		}
	/**
	 * Only a first character of 'A' or 'a' selects AB1; any other value, an empty string or null
	 * gives Text.
	 */
	public	int	  getSQL_F_Pwd_Type() 
		{
			try	{
				switch(sSQL_F_Pwd_Type.charAt(0))
					{
					case 'A':			
					case 'a':			
						return gmrccfg.iSQL_F_Pwd_Type_AB1;
					}
				}
			catch (Exception x) {
				}
			return gmrccfg.iSQL_F_Pwd_Type_Text;
		}
	public	int		getSQL_F_Campos() { return iSQL_Campos; }
	/**
	 * Fields are numbered 1 to getSQL_F_Campos(); 0, negatives and numbers past the count give
	 * null instead of an exception.
	 */
	public	String	getSQL_F(int iCampo) 
		{
			try	{
				if(iCampo>iSQL_Campos || iCampo<=0) return null;
				return sSQL_F[iCampo-1]; 
				}
			catch (Exception x) {}
			return null; 
		}
	public	int	getSQL_F_Mode(int iCampo) 
		{
			try	{
				if(iCampo>iSQL_Campos || iCampo<=0) return 0;
				return iSQL_F_Mode[iCampo-1]; 
				}
			catch (Exception x) {}
			return 0; 
		}
	/**
	 * An iIDn of 1, 2 or 3 picks ID, ID2 or ID3, and any other value returns the primary ID; an
	 * out-of-range field gives 0.
	 */
	public	int	getSQL_F_ID(int iCampo,int iIDn) 
		{
			try	{
				if(iCampo>iSQL_Campos || iCampo<=0) return 0;
				switch(iIDn) {
					case 1:
					return iSQL_F_Id[iCampo-1]; 
					case 2:
					return iSQL_F_Id2[iCampo-1]; 
					case 3:
					return iSQL_F_Id3[iCampo-1]; 
					}
				return iSQL_F_Id[iCampo-1]; 
				}
			catch (Exception x) {}
			return 0; 
		}

	/**
	 * Only the first character matters, so "Optional" and "O" map alike; unknown, empty or null
	 * input defaults to Required.
	 */
	private static int iSQL_F_Mode(String sDATA) 
		{
			try {
					switch(sDATA.charAt(0))
					{
					case gmrccfg.iSQL_F_Mode_Required:
						return gmrccfg.iSQL_F_Mode_Required;
					case gmrccfg.iSQL_F_Mode_Optional:
						return gmrccfg.iSQL_F_Mode_Optional;
					case gmrccfg.iSQL_F_Mode_Fixed:
						return gmrccfg.iSQL_F_Mode_Fixed;
					}
				} 
				catch (Exception x) {}
			return gmrccfg.iSQL_F_Mode_Required;
		}
	/**
	 * Matches the whole text, ignoring case, so "MySQL" gives 501 but "mysql5" does not match.
	 * Unmatched, empty or null input yields the MS 2000 code.
	 */
	private static int iSQL_Type(String sDATA) 
		{
			try {
				if(sDATA.equalsIgnoreCase(gmrccfg.sSQL_Type_MS_2000)) return gmrccfg.iSQL_Type_MS_2000;
				if(sDATA.equalsIgnoreCase(gmrccfg.sSQL_Type_MS_2005)) return gmrccfg.iSQL_Type_MS_2005;
				if(sDATA.equalsIgnoreCase(gmrccfg.sSQL_Type_MS_2008)) return gmrccfg.iSQL_Type_MS_2008;
				if(sDATA.equalsIgnoreCase(gmrccfg.sSQL_Type_mysql)) return gmrccfg.iSQL_Type_mysql;
				if(sDATA.equalsIgnoreCase(gmrccfg.sSQL_Type_Oracle)) return gmrccfg.iSQL_Type_Oracle;
				if(sDATA.equalsIgnoreCase(gmrccfg.sSQL_Type_Oracle1)) return gmrccfg.iSQL_Type_Oracle1;
				if(sDATA.equalsIgnoreCase(gmrccfg.sSQL_Type_Oracle2)) return gmrccfg.iSQL_Type_Oracle2;
				if(sDATA.equalsIgnoreCase(gmrccfg.sSQL_Type_Oracle3)) return gmrccfg.iSQL_Type_Oracle3;
				} 
				catch (Exception x) {}
			return gmrccfg.iSQL_Type_MS_2000;
		}
	/**
	 * Blank, null or non-numeric text all become 0, which getConvMode and getConvTimeoutSecs treat
	 * as unset.
	 */
	private static int integer(String sDATA) 
		{
			try {	return Integer.parseInt(sDATA); }
				catch (Exception x) { return 0; }
		}
	/**
	 * A key that was never preset and is absent from the file gives null from getProperty, not "".
	 */
	private static String gerPropertie(Properties properties,String sNAME) 
		{
				try {	return properties.getProperty(sNAME); }
					catch (Exception x) { return ""; }
		}
	public gmrccfg (gmrcuex display)
		{
			// Because every key read below is preset, none of them is null after load, so the
			// equalsIgnoreCase call on SERVER_DATA cannot hit a missing key.
			properties.setProperty("SERVER_SECRET", "");
			properties.setProperty("SERVER_PORT", "21844");
			properties.setProperty("SERVER_ID", "0");
			properties.setProperty("SERVER_MODE", "0");
			properties.setProperty("SERVER_DATA", "sql");
			properties.setProperty("SERVER_TIMEOUT", "100");
			properties.setProperty("SQL_SERVER", "");
			properties.setProperty("SQL_PORT", "");
			properties.setProperty("SQL_MODE", "");
			properties.setProperty("SQL_TYPE", "");
			properties.setProperty("SQL_USER", "");
			properties.setProperty("SQL_PASS", "");
			properties.setProperty("SQL_DB", "");
			properties.setProperty("SQL_TABLE", "");
			properties.setProperty("SQL_DISTINCT", "");
			properties.setProperty("SQL_F_CODE", "");
			properties.setProperty("SQL_F_PASS", "");
			properties.setProperty("SQL_F_PASS_TYPE", "");
			properties.setProperty("SQL_F_PASS_MODE", "");
			properties.setProperty("WSJ1_URL", "");
			properties.setProperty("WSJ2_URL", "");
			File f = new File(sFileConfig);
			
			try {
				display.addlog("Dir:"+System.getProperty("user.dir")+" Cfg:"+sFileConfig);
			}catch (Exception x) {}
			try {
				// Only a missing file is created, and it holds the presets; an existing file is
				// never rewritten here.
				if( !f.exists() )
					{
				        FileOutputStream out = new FileOutputStream(sFileConfig);
						properties.store(out, null);
						out.close();
						display.addlog("Default config");
					}
			}
			catch (IOException e)
			{
				// IGNORE it and use DEFAULT
				display.addlog("Error setting Default config: "+e);
			}
	
	
			// Loading merges the file over the presets: keys in the file replace them, and keys
			// the file lacks keep them. If the read fails, the presets stay in effect.
			try (FileInputStream in = new FileInputStream(sFileConfig)) {
				properties.load(in);
				in.close();
			}
			catch (IOException e)
			{
				// IGNORE it and use DEFAULT
				display.addlog("Error read config: "+e);
			}
			
			sSecret=gerPropertie(properties,"SERVER_SECRET");
			iPort=integer(gerPropertie(properties,"SERVER_PORT"));
			dID=integer(gerPropertie(properties,"SERVER_ID"));
			dCONV_MODE=integer(gerPropertie(properties,"SERVER_MODE"));
			dCONV_TIMEOUT=integer(gerPropertie(properties,"SERVER_TIMEOUT"));
			properties.setProperty("SERVER_TIMEOUT", "100");
			String sAux=gerPropertie(properties,"SERVER_DATA");
			// Reset to NONE first so that a SERVER_DATA matching none of the four names leaves no
			// mode selected.
			iDataMode=gmrccfg.iDataMode_NONE;
			if(sAux.equalsIgnoreCase("sql")) iDataMode=gmrccfg.iDataMode_SQL;
			if(sAux.equalsIgnoreCase("ws")) iDataMode=gmrccfg.iDataMode_WS;
			if(sAux.equalsIgnoreCase("wsj1")) iDataMode=gmrccfg.iDataMode_WSJ1;
			if(sAux.equalsIgnoreCase("wsj2")) iDataMode=gmrccfg.iDataMode_WSJ2;
			sWSJ1_URL=gerPropertie(properties,"WSJ1_URL");
			sWSJ2_URL=gerPropertie(properties,"WSJ2_URL");
			sSQL_Server=gerPropertie(properties,"SQL_SERVER");
			iSQL_Port=integer(gerPropertie(properties,"SQL_PORT"));
			sSQL_Mode=gerPropertie(properties,"SQL_MODE");
			iSQL_Type=iSQL_Type(gerPropertie(properties,"SQL_TYPE"));
			sSQL_User=gerPropertie(properties,"SQL_USER");
			sSQL_Pass=gerPropertie(properties,"SQL_PASS");
			sSQL_Db=gerPropertie(properties,"SQL_DB");
			sSQL_Table=gerPropertie(properties,"SQL_TABLE");
			iSQL_Distinct=integer(gerPropertie(properties,"SQL_DISTINCT"));
			sSQL_F_Code=gerPropertie(properties,"SQL_F_CODE");
			sSQL_F_Pwd=gerPropertie(properties,"SQL_F_PASS");
			sSQL_F_Pwd_Type=gerPropertie(properties,"SQL_F_PASS_TYPE");
			sSQL_F_Pwd_Mode=gerPropertie(properties,"SQL_F_PASS_MODE");
			if(iDataMode == gmrccfg.iDataMode_SQL)
				display.addlog("SQL "+sSQL_Server+":"+iSQL_Port+" (T"+iSQL_Type+")");
			int iNum;
			iSQL_Campos=0;
			// The first pass only counts numbers 1 to 128 whose SQL_F_n, SQL_F_n_MODE and
			// SQL_F_n_ID keys are all present, so the arrays can be sized exactly.
			for(iNum=1;iNum<=128;iNum++)
			{
				if( properties.getProperty("SQL_F_"+iNum+"_ID")!=null &&
						properties.getProperty("SQL_F_"+iNum+"_MODE")!=null &&
						properties.getProperty("SQL_F_"+iNum)!=null)
					iSQL_Campos++;
			}
			if(iDataMode == gmrccfg.iDataMode_SQL)
				display.addlog("SQL db:"+sSQL_Db+" tabl:"+sSQL_Table+" code:"+sSQL_F_Code+" pass:"+sSQL_F_Pwd+" +"+iSQL_Campos);
			sSQL_F = new String[iSQL_Campos]; iSQL_F_Mode= new int[iSQL_Campos]; iSQL_F_Id= new int[iSQL_Campos]; 
			iSQL_F_Id2= new int[iSQL_Campos]; iSQL_F_Id3= new int[iSQL_Campos]; int iPos=0;
			// The second pass applies the same test and packs matches densely. If only fields 2
			// and 5 are complete, they land in slots 0 and 1 and are read back as fields 1 and 2.
			for(iNum=1;iNum<=128;iNum++)
			{
				if( properties.getProperty("SQL_F_"+iNum+"_ID")!=null &&
						properties.getProperty("SQL_F_"+iNum+"_MODE")!=null &&
						properties.getProperty("SQL_F_"+iNum)!=null)
				{
					sSQL_F[iPos]=properties.getProperty("SQL_F_"+iNum);
					iSQL_F_Mode[iPos]=iSQL_F_Mode(properties.getProperty("SQL_F_"+iNum+"_MODE"));
					iSQL_F_Id[iPos]=integer(properties.getProperty("SQL_F_"+iNum+"_ID"));
					String sID2=properties.getProperty("SQL_F_"+iNum+"_ID2");
					// ID2 and ID3 are optional; a missing key gives 0, the same as an unparsable
					// one.
					if(sID2==null) iSQL_F_Id2[iPos]=0;
					else iSQL_F_Id2[iPos]=integer(sID2);
					String sID3=properties.getProperty("SQL_F_"+iNum+"_ID3");
					if(sID3==null) iSQL_F_Id3[iPos]=0;
					else iSQL_F_Id3[iPos]=integer(sID3);
					if(iDataMode == gmrccfg.iDataMode_SQL)
					{
						// The getters work here because iSQL_Campos and the arrays were set before
						// this loop; IDs of 0 are left out of the log line.
						String sLOG=""+(iPos+1)+" "+getSQL_F(iPos+1)+" m("+getSQL_F_Mode(iPos+1)+") ="+getSQL_F_ID(iPos+1, 1);
						if(getSQL_F_ID(iPos+1, 2) != 0) sLOG=sLOG+"  ,ID2="+getSQL_F_ID(iPos+1, 2);
						if(getSQL_F_ID(iPos+1, 3) != 0) sLOG=sLOG+"  ,ID3="+getSQL_F_ID(iPos+1, 3);
						display.addlog(sLOG);
					}
					iPos++;
				}
			}	
		}


}
