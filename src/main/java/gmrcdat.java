/*
 * Resolves user lookups and usage start/stop requests by picking a backend from the configured
 * data mode. SQL lookups run locally over one shared JDBC connection; the other modes forward to
 * the gmrcwsj1 or gmrcwsj2 objects or answer with a fixed packet result. A SQL lookup opens the
 * connection on demand through the driver-specific start method chosen by the configured SQL type.
 * It then selects the row for the user code, optionally compares a plain password, copies
 * configured columns or constants into the outgoing packet and sets a bit-mask result. The
 * connection, its started flag and the last prepared statement are instance state reused across
 * calls and reset when a query fails.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class gmrcdat {
    private gmrcuex display;
    private gmrccfg config;
    private gmrcwsj1 wsj1;
    private gmrcwsj2 wsj2;

    public gmrcdat(gmrcuex display,gmrccfg config,gmrcwsj1 wsj1,gmrcwsj2 wsj2){
        this.display = display;
        this.config = config;
        this.wsj1 = wsj1;
        this.wsj2 = wsj2;
    }

    private int wsj1_get (String sUSERCODE,String sUSERPASS,int iUSERPASS,gmrcpck pck_in,gmrcpck pck_out){
        return wsj1.get(sUSERCODE,sUSERPASS,iUSERPASS,pck_in,pck_out);
    }

    private int wsj2_get (String sUSERCODE,String sUSERPASS,int iUSERPASS,gmrcpck pck_in,gmrcpck pck_out){
        return wsj2.get(sUSERCODE,sUSERPASS,iUSERPASS,pck_in,pck_out);
    }

    /**
     * Answers every call in the plain WS mode with ACK_ND and -1, without adding any data to the
     * packets.
     */
    private int ws_get (String sUSERCODE,String sUSERPASS,int iUSERPASS,gmrcpck pck_in,gmrcpck pck_out){
        pck_out.setResult(gmrcpck.ELZ_UEX_PACKET_ACK_ND);
        return -1;
    }


    /**
     * Only the WSJ2 backend handles usage start and stop; these wrappers pass every argument
     * through unchanged.
     */
    private int wsj2_useStart(String sUSERCODE,String sUSERPASS,int iUSERPASS,String sTPC_NAME,String sTPC_IP,String sTPC_MAC,gmrcpck pck_in,gmrcpck pck_out) {
        return wsj2.useStart(sUSERCODE,sUSERPASS,iUSERPASS,sTPC_NAME,sTPC_IP,sTPC_MAC,pck_in, pck_out);
    }

    private int wsj2_useStop(String sUSERCODE,String sUSERPASS,int iUSERPASS,String sTPC_NAME,String sTPC_IP,String sTPC_MAC,gmrcpck pck_in,gmrcpck pck_out) {
        return wsj2.useStop(sUSERCODE,sUSERPASS,iUSERPASS,sTPC_NAME,sTPC_IP,sTPC_MAC,pck_in, pck_out);
    }



    // aplicaciones sql
    private boolean sql_started=false;
    /**
     * Shared by every start method and by sql_get; while sql_started is true, repeated start calls
     * return null at once, so one connection is reused until sql_end clears it.
     */
    private Connection sql_connection=null;
    private Statement sql_statement=null;
    /**
     * Kept between calls so sql_get can close the previous statement, and with it its result set,
     * before preparing the next one.
     */
    private PreparedStatement sql_prepared=null;
    private String sql_mysql_start(String sServer,int iPort,String sDb,String sUsr,String sPass){
        String sError = "SQL(mysql).E!";
        
        if (sql_started){ return null;}
        try { 
           if (iPort == 0)
                iPort = 3306;
            String sCONSTR="jdbc:mysql://"+sServer+":"+iPort+"/"+sDb;
            display.addlog("SQL (mysql): "+sCONSTR+" ("+sUsr+") ...");
            
            // Loading the driver class by name registers it with DriverManager; if the jar is not
            // on the classpath this throws and the method returns an error string.
            Class.forName("com.mysql.jdbc.Driver"); 
            sql_connection = DriverManager.getConnection(sCONSTR,sUsr,sPass);  
            sql_statement = sql_connection.createStatement();
                    
            display.addlog("SQL (mysql): Conectados.");
            sql_started=true;
            return null;
        } catch ( Exception ex ) 
        { 
            sError="SQL (mysql): ERROR "+ex;  
        } 
        display.addlog(sError);
        return sError;
    }

    /**
     * Same flow as the MySQL start, using the jTDS driver with default port 1433.
     */
    private String sql_ms2000_start(String sServer,int iPort,String sDb,String sUsr,String sPass){
        String sError = "SQL(ms2000).E!";
        
        if (sql_started){ return null;}
        try { 
           if (iPort == 0)
                iPort = 1433;
            String sCONSTR="jdbc:jtds:sqlserver://"+sServer+":"+iPort+"/"+sDb;
            display.addlog("SQL (ms2000): "+sCONSTR+" ("+sUsr+") ...");
            
            Class.forName("net.sourceforge.jtds.jdbc.Driver"); 
            sql_connection = DriverManager.getConnection(sCONSTR,sUsr,sPass);  
            sql_statement = sql_connection.createStatement();
                    
            display.addlog("SQL (ms2000): Conectados.");
            sql_started=true;
            return null;
        } catch ( Exception ex ) 
        { 
            sError="SQL (ms2000): ERROR "+ex;  
        } 
        display.addlog(sError);
        return sError;
    }

    /**
     * Oracle thin URL in host:port:SID form, with default port 1521.
     */
    private String sql_oracle_start(String sServer,int iPort,String sDb,String sUsr,String sPass){
        String sError = "SQL(oracle).E!";
        
        if (sql_started){ return null;}
        try { 
            if (iPort == 0)
                iPort = 1521;
            String sCONSTR="jdbc:oracle:thin:@"+sServer+":"+iPort+":"+sDb;
            display.addlog("SQL (Oracle): "+sCONSTR+" ("+sUsr+") ...");
            
            Class.forName("oracle.jdbc.driver.OracleDriver"); 
            sql_connection = DriverManager.getConnection(sCONSTR,sUsr,sPass);  
            sql_statement = sql_connection.createStatement();
                    
            display.addlog("SQL (Oracle): Conectados.");
            sql_started=true;
            return null;
        } catch ( Exception ex ) 
        { 
            sError="SQL (Oracle): ERROR "+ex;  
        } 
        display.addlog(sError);
        return sError;
    }

    /**
     * Builds a full connect descriptor that names the database as a SERVICE_NAME instead of
     * placing it after a colon.
     */
    private String sql_oracle1_start(String sServer,int iPort,String sDb,String sUsr,String sPass){
        String sError = "SQL(oracle1).E!";
        
        if (sql_started){ return null;}
        try { 
            if (iPort == 0)
                iPort = 1521;
            String sCONSTR="jdbc:oracle:thin:@(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL=TCP)(HOST="+sServer+")(PORT="+iPort+"))    )    (CONNECT_DATA=(SERVICE_NAME="+sDb+"))  )"; 
            display.addlog("SQL(Oracle1): "+sCONSTR+" ("+sUsr+") ...");
            
            Class.forName("oracle.jdbc.driver.OracleDriver"); 

            sql_connection = DriverManager.getConnection(sCONSTR,sUsr,sPass);  
            sql_statement = sql_connection.createStatement();
                    
            display.addlog("SQL(Oracle1): Conectados.");
            sql_started=true;
            return null;
        } catch ( Exception ex ) 
        { 
            sError="SQL(Oracle1): ERROR "+ex;  
        } 
        display.addlog(sError);
        return sError;
    }

    /**
     * Uses the host:port/service form, without the leading slashes of the oracle3 variant.
     */
    private String sql_oracle2_start(String sServer,int iPort,String sDb,String sUsr,String sPass){
        String sError = "SQL(oracle2).E!";
        
        if (sql_started){ return null;}
        try { 
            if (iPort == 0)
                iPort = 1521;
            String sCONSTR="jdbc:oracle:thin:@"+sServer+":"+iPort+"/"+sDb;
            display.addlog("SQL(Oracle2): "+sCONSTR+" ("+sUsr+") ...");
            
            Class.forName("oracle.jdbc.driver.OracleDriver"); 
            sql_connection = DriverManager.getConnection(sCONSTR,sUsr,sPass);  
            sql_statement = sql_connection.createStatement();
                    
            display.addlog("SQL(Oracle2): Conectados.");
            sql_started=true;
            return null;
        } catch ( Exception ex ) 
        { 
            sError="SQL(Oracle2): ERROR "+ex;  
        } 
        display.addlog(sError);
        return sError;
    }

    /**
     * Same as oracle2 but with the //host:port/service form.
     */
    private String sql_oracle3_start(String sServer,int iPort,String sDb,String sUsr,String sPass){
        String sError = "SQL(oracle3).E!";
        
        if (sql_started){ return null;}
        try { 
            if (iPort == 0)
                iPort = 1521;
            String sCONSTR="jdbc:oracle:thin:@//"+sServer+":"+iPort+"/"+sDb;
            display.addlog("SQL(Oracle3): "+sCONSTR+" ("+sUsr+") ...");
            
            Class.forName("oracle.jdbc.driver.OracleDriver"); 
            sql_connection = DriverManager.getConnection(sCONSTR,sUsr,sPass);  
            sql_statement = sql_connection.createStatement();
                    
            display.addlog("SQL(Oracle3): Conectados.");
            sql_started=true;
            return null;
        } catch ( Exception ex ) 
        { 
            sError="SQL(Oracle3): ERROR "+ex;  
        } 
        display.addlog(sError);
        return sError;
    }

    
    /**
     * Returns null on success or when already connected, otherwise an error message. A type
     * matching none of the six constants yields a message naming that type, and no connection is
     * attempted.
     */
    private String sql_start(){
        if (config.getSQL_Type() == gmrccfg.iSQL_Type_mysql) { return sql_mysql_start(config.getSQL_Server(),config.getSQL_Port(),config.getSQL_DB(),config.getSQL_User(),config.getSQL_Pass()); }
    	if (config.getSQL_Type() == gmrccfg.iSQL_Type_MS_2000){ return sql_ms2000_start(config.getSQL_Server(),config.getSQL_Port(),config.getSQL_DB(),config.getSQL_User(),config.getSQL_Pass()); }
        if (config.getSQL_Type() == gmrccfg.iSQL_Type_Oracle) { return sql_oracle_start(config.getSQL_Server(),config.getSQL_Port(),config.getSQL_DB(),config.getSQL_User(),config.getSQL_Pass()); }
    	if (config.getSQL_Type() == gmrccfg.iSQL_Type_Oracle1) { return sql_oracle1_start(config.getSQL_Server(),config.getSQL_Port(),config.getSQL_DB(),config.getSQL_User(),config.getSQL_Pass()); }
        if (config.getSQL_Type() == gmrccfg.iSQL_Type_Oracle2) { return sql_oracle2_start(config.getSQL_Server(),config.getSQL_Port(),config.getSQL_DB(),config.getSQL_User(),config.getSQL_Pass()); }
        if (config.getSQL_Type() == gmrccfg.iSQL_Type_Oracle3) { return sql_oracle3_start(config.getSQL_Server(),config.getSQL_Port(),config.getSQL_DB(),config.getSQL_User(),config.getSQL_Pass()); }
        return "SQL:Type not allowed:"+config.getSQL_Type();
    }
    
    /**
     * Always returns true. A successful close clears the flag so the next sql_start opens a new
     * connection; when close throws, the error is only logged and the started flag stays set.
     */
    private boolean sql_end(){
        if (!sql_started){ return true; }
        try       
         {          
          // It is intended to close the connection.  
            sql_connection.close(); 
            sql_connection = null;
            sql_started = false;
          }
         catch (SQLException error)
         {           
           // There was a problem disconnecting from the server  
           display.addlog("SQL end ERROR :"+error);
         }
        return true;
    }

    /**
     * Returns only key bits, or 0 when no comparison is made. An ELZHASH input returns 0 at once,
     * and if either the input or the stored type is AB1 the plain check is skipped and 0 is
     * returned. Otherwise equal strings set KEY_OK and anything else, including a null input, sets
     * KEY_ERROR: 'abc' against 'abc' gives KEY_OK, and 'abc' against null gives KEY_ERROR.
     */
    public long sqlPwdCompare(String sINPASS,int iINPASS,String sSTOREDPASS,int iSTOREDPASS) {
        long lRESULT=0;
            
        boolean     bCompare_AB1=false;
        String sPWD_1=sINPASS;
        String sPWD_2=sSTOREDPASS;
        if (iINPASS==gmrcpck.ELZ_UEX_PACKET_DATA_ID_AUTH_ELZHASH) {return 0;}
        if (iINPASS==gmrcpck.ELZ_UEX_PACKET_DATA_ID_AUTH_AB1) {bCompare_AB1=true;}
        if (iSTOREDPASS==gmrccfg.iSQL_F_Pwd_Type_AB1) {bCompare_AB1=true;}
        if (!bCompare_AB1) 
        {
            if (sINPASS!=null && sINPASS.equals(sSTOREDPASS)) { lRESULT|=gmrcpck.ELZ_UEX_PACKET_GETUSER_RESULT_BITS_KEY_OK; } else { lRESULT|=gmrcpck.ELZ_UEX_PACKET_GETUSER_RESULT_BITS_KEY_ERROR; }
        }
        return lRESULT;
    }

    
    /**
     * Synchronized because all calls share one connection and sql_prepared. It returns -1 when the
     * connection cannot be opened or a required column fails, 0 when the user is unknown or the
     * query throws, and 1 when all data was copied. pck_out always receives a result mask, and the
     * error paths also add a MSG_ACK text.
     */
    private synchronized int sql_get(String sUSERCODE,String sUSERPASS,int iUSERPASS,gmrcpck pck_in,gmrcpck pck_out) {
        long lRESULT=0;
        String sData="?";
        // Records how far the lookup got and is embedded in error messages; for example, 'Error
        // S2.5' means the failure came while preparing or running the query.
        int iResultStep=0;
        String sError="?";
        
        sError=sql_start();
        if (sError!=null) {
            // The result mask is still 0 here, so the caller sees no bits set, only the message.
            pck_out.addData(gmrcpck.ELZ_UEX_PACKET_DATA_MSG_ACK,"Error S0."+iResultStep+" - "+sError);
            pck_out.setResult((int)lRESULT);
            return -1;
        }
        String sPASS=null;

    // step1: seleccionar usuario.
        iResultStep=1;
        ResultSet results=null;
        String query=null;
        // Table and column names come from configuration and are concatenated into the text; only
        // the user code is bound as a parameter.
        if (config.getSQL_Distinct())
            query="SELECT DISTINCT * FROM "+config.getSQL_Table()+" WHERE "+config.getSQL_F_Code()+"=?";
        else
            query="SELECT * FROM "+config.getSQL_Table()+" WHERE "+config.getSQL_F_Code()+"=?";
        iResultStep=3;
        try {
           display.addlog("SQL: "+query);
           iResultStep=5;
           // se cierra la consulta anterior antes de preparar la nueva
           if (sql_prepared!=null) {
               try { sql_prepared.close(); } catch (Exception e2) {}
           }
           sql_prepared = sql_connection.prepareStatement(query);
           sql_prepared.setString(1,sUSERCODE);
           results = sql_prepared.executeQuery();
           iResultStep=7;
           // Only the first row is used; an empty result sets only USER_UNKNOW and returns 0
           // without any data.
           if (!results.next()) {
               iResultStep=11;
            lRESULT|=gmrcpck.ELZ_UEX_PACKET_GETUSER_RESULT_BITS_USER_UNKNOW; // no se encuentra en la BBDD
            pck_out.setResult((int)lRESULT);
            return 0;
          }
         }
        catch (Exception e)
          {
           sError="SQL get ERROR : "+e;
           display.addlog(sError); 
           // Dropping the connection makes the next call reconnect, and the result mask is reset
           // to 0 before the message is added.
           sql_end(); // se reconecta en la siguiente consulta
           lRESULT=0;
            pck_out.addData(gmrcpck.ELZ_UEX_PACKET_DATA_MSG_ACK,"Error S2."+iResultStep+" - "+sError);
            pck_out.setResult((int)lRESULT);
            return 0;
          }
        iResultStep=21;
        
    //Step2: comprobar password
        if (config.getSQL_F_Pwd_Mode() == gmrccfg.iSQL_F_Pwd_Mode_Compare) {
            try {
                sPASS=results.getString(config.getSQL_F_Pwd());
            }
            catch (Exception e){
                display.addlog("SQL getpwd ERROR ("+config.getSQL_F_Pwd()+"): "+e);
            }
            lRESULT|=sqlPwdCompare(sUSERPASS,iUSERPASS,sPASS,config.getSQL_F_Pwd_Type());
        }

    //Step3: recuperar los datos.
        iResultStep=31;


        // USER_EXISTS is set whatever the password outcome, so callers must check the KEY bits
        // separately.
        lRESULT|=gmrcpck.ELZ_UEX_PACKET_GETUSER_RESULT_BITS_USER_EXISTS; // Existe el usuario         

        int iID=0;
        int iCampo=1;
        int iRequiredFail=0;
        // Fields are numbered from 1, and the loop ends at the first index whose primary ID is 0,
        // so a gap stops it. Index 0 gives the packet ID for the value; indices 2 and 3, when
        // nonzero, name extra IDs that receive the same value.
        while ((iID = config.getSQL_F_ID(iCampo,0)) != 0) {
            int iID2 = config.getSQL_F_ID(iCampo,2); // si es <>0 copiamos campo   
            int iID3 = config.getSQL_F_ID(iCampo,3); // si es <>0 copiamos campo   
            int iMODE = config.getSQL_F_Mode(iCampo);
            // Fixed mode sends the configured text itself as a constant instead of reading a
            // column.
            if (iMODE == gmrccfg.iSQL_F_Mode_Fixed) {
                // constante
                try {pck_out.addData(iID,config.getSQL_F(iCampo));}
                catch (Exception e){}
            }
            else {
                try {
                    sData=results.getString(config.getSQL_F(iCampo));
                    // A SQL NULL becomes an empty string, so the packet still gets an entry for
                    // this ID.
                    if (sData==null) {sData="";}
                    display.addlog("SQL getc."+iCampo+"("+(config.getSQL_F(iCampo))+")=["+iID+"]"+sData+
                                  " at:"+pck_out.addData(iID,sData)+")");
                    if (iID2!=0)
                      {
                       display.addlog("SQL addc."+iCampo+"(["+iID2+"]"+
                                  " at:"+pck_out.addData(iID2,sData)+")");
                       }
                    if (iID3!=0)
                      {
                       display.addlog("SQL addc."+iCampo+"(["+iID3+"]"+
                                  " at:"+pck_out.addData(iID3,sData)+")");
                       }
                } catch (Exception e){
                    display.addlog("SQL getc ERROR ("+(config.getSQL_F(iCampo))+"): "+e);
                    // Only Required fields count toward failure; an unreadable optional field is
                    // logged and skipped.
                    if (iMODE == gmrccfg.iSQL_F_Mode_Required) {iRequiredFail++;}
                }
            }
            iCampo++;
        }

        iResultStep=41;

    // step4: retornar
        
        if (iRequiredFail!=0) {
            // Any required failure returns -1 with USER_EXISTS and the key bits but without
            // USER_DATA, even though other fields have already been added to pck_out.
            pck_out.setResult((int)lRESULT);
            return -1;
        }
        lRESULT|=gmrcpck.ELZ_UEX_PACKET_GETUSER_RESULT_BITS_USER_DATA;
        pck_out.setResult((int)lRESULT);
        return 1;
    }
    
    



    /**
     * Dispatches on the configured data mode; an unrecognised mode sets ACK_ND and returns -1.
     */
    public int get(String sUSERCODE,String sUSERPASS,int iUSERPASS,gmrcpck pck_in,gmrcpck pck_out) {

        if (config.getDataMode() == gmrccfg.iDataMode_SQL) { return sql_get(sUSERCODE,sUSERPASS,iUSERPASS,pck_in,pck_out); }
        if (config.getDataMode() == gmrccfg.iDataMode_WSJ1) { return wsj1_get(sUSERCODE,sUSERPASS,iUSERPASS,pck_in,pck_out); }
        if (config.getDataMode() == gmrccfg.iDataMode_WSJ2) { return wsj2_get(sUSERCODE,sUSERPASS,iUSERPASS,pck_in,pck_out); }
        if (config.getDataMode() == gmrccfg.iDataMode_WS) { return ws_get(sUSERCODE,sUSERPASS,iUSERPASS,pck_in,pck_out); }
        
        pck_out.setResult(gmrcpck.ELZ_UEX_PACKET_ACK_ND);
        return -1;
    }

    /**
     * Outside WSJ2 mode, usage tracking does nothing and reports ACK_TRUE and 1, so callers see
     * success.
     */
    public int useStart(String sUSERCODE,String sUSERPASS,int iUSERPASS,String sTPC_NAME,String sTPC_IP,String sTPC_MAC,gmrcpck pck_in,gmrcpck pck_out) {
        if (config.getDataMode()==gmrccfg.iDataMode_WSJ2) { return wsj2_useStart(sUSERCODE,sUSERPASS,iUSERPASS,sTPC_NAME,sTPC_IP,sTPC_MAC,pck_in,pck_out);}
        pck_out.setResult(gmrcpck.ELZ_UEX_PACKET_ACK_TRUE);
        return 1;
    }
    public int useStop(String sUSERCODE,String sUSERPASS,int iUSERPASS,String sTPC_NAME,String sTPC_IP,String sTPC_MAC,gmrcpck pck_in,gmrcpck pck_out) {
        if (config.getDataMode()==gmrccfg.iDataMode_WSJ2) { return wsj2_useStop(sUSERCODE,sUSERPASS,iUSERPASS,sTPC_NAME,sTPC_IP,sTPC_MAC,pck_in,pck_out);}
        pck_out.setResult(gmrcpck.ELZ_UEX_PACKET_ACK_TRUE);
        return 1;
    }
}
