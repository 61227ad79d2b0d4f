/*
 * Runs one side of a TCP conversation made of gmrcpck packets, either as a server worker thread or
 * as a client. On the server side the accepting constructor starts the thread at once; run()
 * receives a handshake, acknowledges it with the configured conversation mode, then loops: poll
 * dataReady(), receive a packet, dispatch it through proc_command(), send the reply. Command
 * handlers read user, password and terminal fields and pass them with both packets to gmrcdat. On
 * the client side connect() must succeed before command(), because it sets the secret, handshake
 * buffer and mode that command() reuses. The send()/recv() block methods feed byte counts to the
 * display, and end() announces the disconnect before closing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;

// ---------------------------------------------------------------------------------
public class gmrccon extends Thread
{
 /**
  * Server side receives it from the acceptor; client side opens it in connect(). A non-null value
  * is what makes end() send the down notice and close.
  */
 private Socket        connection;
 private DataInputStream   input;
 private DataOutputStream output;

 /**
  * Null for client instances, so end() skips server.delCon().
  */
 private gmrctcp         server;  // referencia al server padre
 private gmrcuex        display;  // ref al display para logs e indicadores       
 private gmrccfg         config;
 private gmrcdat          data;
 /**
  * Set only in run(), so client instances never log the END line.
  */
 private String           sIP;

 /**
  * Set by the EXIT command; run() calls display.stop() after the reply has been sent.
  */
 private boolean bCOMMAND_EXIT = false;

   // estado para uso cliente (connect / command)
 private String secret;
 /**
  * The client-side fields secret, handshake and dCONV_MODE are filled by connect() and reused by
  * each command(). run() uses local variables of the same names instead.
  */
 private byte[] handshake;
 private int    dCONV_MODE;

// --------------------------------------------------------------
 public void display(String str) {display.addlog(getName()+"."+str);}

// --------------------------------------------------------------
// llamado por el server al aceptar una conexión
 public gmrccon(Socket s, gmrctcp server,
              gmrcuex display, gmrcdat data, gmrccfg config) 
   {
    this.server  = server;
    this.display = display;
    this.config  = config;
    this.data    = data;

    connection = s;
    try {

      // If opening the streams fails, the error is only printed and the thread still starts. run()
      // then works with whichever of input and output are null.
      input = new DataInputStream(connection.getInputStream());
      output = new DataOutputStream(connection.getOutputStream());
      // Each blocking read gives up after 10 seconds.
      connection.setSoTimeout(10000);           
      
    } catch (IOException e) {
      e.printStackTrace();
    }

     // Names the thread after the remote port, which prefixes every display() log line. start()
     // comes last so run() sees all fields already set.
     setName(""+s.getPort());    
     start();    
   }

// --------------------------------------------------------------
// instancia gmrccon para uso cliente
public gmrccon(gmrcuex display, gmrcdat data, gmrccfg config) 
   {
     server  = null;
     this.display  = display;
     this.config   = config;
     this.data     = data;

     // connect() renames the thread to host:port.
     setName("conPending");
    }    

// -------------------------------------------------------------
// connect to server ip/port & secret using pck as commands
public boolean connect(String sServer, int iPort, String sSecret)
  {   
    secret = sSecret;
    connection = null;

    setName(sServer+":"+iPort);

    // A failed socket open returns false before any stream exists, so there is nothing to close.
    try     { connection  = new Socket(sServer,iPort); } 
     catch (IOException e) {
         display.addlog("ERROR iniciando conexión TCP a "+
                         sServer+" en puerto "+iPort+" : "+e);
         return false;    
    }

    try {

      input = new DataInputStream(connection.getInputStream());
      output = new DataOutputStream(connection.getOutputStream());
      connection.setSoTimeout(10000);           

    } catch (IOException e) {
    display.addlog("ERROR iniciando canales TCP a +"+
                         sServer+" en puerto "+iPort+" : "+e);
        end();
        return false;    

    }
   
    // The first exchange uses mode 0 and the initial secret. The mode the server answers with
    // becomes dCONV_MODE for every later command().
    gmrcpck bin  = new gmrcpck(this, config);
    gmrcpck bout = new gmrcpck(this, config);
      
    // iniciar handshake; sabemos solo secret inicial
    
    handshake = new byte[gmrcpck.ELZ_UEX_HANDSHAKE_SIZE];

    bout.cleanData();
    // The outgoing packet carries the freshly allocated handshake buffer as its handshake data
    // item.
    bout.addData(gmrcpck.ELZ_UEX_PACKET_DATA_HANDSHAKE,handshake,gmrcpck.ELZ_UEX_HANDSHAKE_SIZE);

    if(!bout.send(secret.getBytes(), handshake, 0)) {
      display.addlog("ERROR enviando handshake a "+sServer
                                 +" en puerto "+iPort);
      end();
      return false;
      }

    if(!bin.recv(secret.getBytes(), handshake,0)) {
      display.addlog("ERROR recibieno inico con "+sServer
                                 +" en puerto "+iPort);
      end();
      return false;
      }

   dCONV_MODE = bin.getMode();
     
   display.addlog("OK conectados con "+sServer
                                 +" en puerto "+iPort);
    return true;
  }

// -------------------------------------------------------------
// iCMD   command to send 
// return result order or ZERO for comunication err
public int command(int iCMD) 
  {
   // Fresh packets are built per call, so no packet state carries over between commands. It needs
   // a prior successful connect(), since it reads secret and handshake from it.
   gmrcpck bin  = new gmrcpck(this, config);
   gmrcpck bout = new gmrcpck(this, config);

   bout.cleanData();
   bout.addData(gmrcpck.ELZ_UEX_PACKET_DATA_HANDSHAKE,handshake,gmrcpck.ELZ_UEX_HANDSHAKE_SIZE);
   bout.setCommand(iCMD);

   if(!bout.send(secret.getBytes(), handshake, dCONV_MODE)) {
      display.addlog("ERROR enviando comando "+iCMD);
      // Returning 0 doubles as the communication-error signal. A command whose real result is 0
      // cannot be told apart from a failure.
      return 0;
      }

   if(!bin.recv(secret.getBytes(), handshake, dCONV_MODE)) {
      display.addlog("ERROR con respuesta a comando "+iCMD);
      return 0;
      }
  
   int iResult = bin.getResult();

   display.addlog("OK comando "+iCMD+" retorna "+iResult);
   return iResult;
  }

// ------------------------------------------------------
// log handshake, retorna modo de cnvsn negociado
public int proc_handshake(gmrcpck buf_in, gmrcpck buf_out, byte[] handshake, int dCONV_MODE) 
   {
    // obtener iSUGGEST_MODE para handshake    
    buf_in.getData(gmrcpck.ELZ_UEX_PACKET_DATA_HANDSHAKE,handshake);
    int iSUGGEST_MODE = buf_in.getMode();

    // The returned mode is the configured one, whatever mode the client suggested. run() ends the
    // connection if it is 0.
    iSUGGEST_MODE = config.getConvMode();
    buf_out.PrepareAckTo(buf_in, gmrcpck.ELZ_UEX_PACKET_ACK_TRUE);

    display("INIT.handshake("+new BigInteger(1,handshake).toString(16)
                   +")  mode="+iSUGGEST_MODE);

    return iSUGGEST_MODE;
   }

// ------------------------------------------------------
// servicio de commands ( ACK devuelto )
public boolean proc_command(gmrcpck buf_in, gmrcpck buf_out)
 	 {
  switch(buf_in.getCommand()) {

    case gmrcpck.ELZ_UEX_PACKET_CMD_ECHO:      
      display("CMD.ECHO");
      
      buf_out.PrepareAckTo(buf_in, gmrcpck.ELZ_UEX_PACKET_ACK_TRUE);
    break;

    case gmrcpck.ELZ_UEX_PACKET_CMD_EXIT:
        display("CMD.EXIT");
      
        buf_out.PrepareAckTo(buf_in, gmrcpck.ELZ_UEX_PACKET_ACK_TRUE);

       	// Only raises the flag; the reply still goes out and the loop keeps running.
       	bCOMMAND_EXIT = true;                  
     
     break;    

// --------------------------------------
   case gmrcpck.ELZ_UEX_PACKET_CMD_GET: {

      String sUSR = buf_in.getDataString(gmrcpck.ELZ_UEX_PACKET_DATA_ID_USR);
      
      // Tries the password fields in this order: TXT, TXTDB, ELZHASH, AB1. iPWD ends as the id of
      // the first field present, or 0 if none is present. Example: a packet holding only an
      // ELZHASH password gives iPWD = ELZ_UEX_PACKET_DATA_ID_AUTH_ELZHASH.
      int iPWD = gmrcpck.ELZ_UEX_PACKET_DATA_ID_AUTH_TXT;

      String sPWD = buf_in.getDataString(iPWD);
      if(sPWD == null) { iPWD = gmrcpck.ELZ_UEX_PACKET_DATA_ID_AUTH_TXTDB;
                         sPWD = buf_in.getDataString(iPWD);}

      if(sPWD == null) { iPWD = gmrcpck.ELZ_UEX_PACKET_DATA_ID_AUTH_ELZHASH;
                         sPWD = buf_in.getDataString(iPWD);}

      if(sPWD == null) { iPWD = gmrcpck.ELZ_UEX_PACKET_DATA_ID_AUTH_AB1;
                         sPWD = buf_in.getDataString(iPWD);}    

      if(sPWD == null) iPWD = 0;

      display("CMD.GET ["+sUSR+"] m("+config.getDataMode()+") p("+iPWD+")");

      // The reply is addressed and marked ACK_ND before buf_out goes to gmrcdat, which can then
      // fill in the answer.
      buf_out.PrepareAckTo(buf_in, gmrcpck.ELZ_UEX_PACKET_ACK_ND);

      data.get(sUSR, sPWD, iPWD, buf_in, buf_out);
     }
   break;

// --------------------------------------
  case gmrcpck.ELZ_UEX_PACKET_CMD_USE_START: {

      // Terminal name, IP and MAC are read as strings and passed on as they are, possibly null.
      String sTPC_NAME = buf_in.getDataString(gmrcpck.ELZ_UEX_PACKET_DATA_ID_TPC_NAME);
      String sTPC_IP   = buf_in.getDataString(gmrcpck.ELZ_UEX_PACKET_DATA_ID_TPC_IP);
      String sTPC_MAC  = buf_in.getDataString(gmrcpck.ELZ_UEX_PACKET_DATA_ID_TPC_MAC);

      String sUSR = buf_in.getDataString(gmrcpck.ELZ_UEX_PACKET_DATA_ID_USR);
      
      int iPWD = gmrcpck.ELZ_UEX_PACKET_DATA_ID_AUTH_TXT;

      String sPWD = buf_in.getDataString(iPWD);
      if(sPWD == null) { iPWD = gmrcpck.ELZ_UEX_PACKET_DATA_ID_AUTH_TXTDB;
                         sPWD = buf_in.getDataString(iPWD);}

      if(sPWD == null) { iPWD = gmrcpck.ELZ_UEX_PACKET_DATA_ID_AUTH_ELZHASH;
                         sPWD = buf_in.getDataString(iPWD);}

      if(sPWD == null) { iPWD = gmrcpck.ELZ_UEX_PACKET_DATA_ID_AUTH_AB1;
                         sPWD = buf_in.getDataString(iPWD);}    

      if(sPWD == null) iPWD = 0;

      display("CMD.uStart "+sUSR+" t:"+sTPC_NAME);

      buf_out.PrepareAckTo(buf_in, gmrcpck.ELZ_UEX_PACKET_ACK_ND);

      data.useStart(sUSR, sPWD, iPWD, sTPC_NAME, sTPC_IP, sTPC_MAC, buf_in, buf_out);
     }
   break;

// --------------------------------------
  case gmrcpck.ELZ_UEX_PACKET_CMD_USE_STOP: {

      String sTPC_NAME = buf_in.getDataString(gmrcpck.ELZ_UEX_PACKET_DATA_ID_TPC_NAME);
      String sTPC_IP   = buf_in.getDataString(gmrcpck.ELZ_UEX_PACKET_DATA_ID_TPC_IP);
      String sTPC_MAC  = buf_in.getDataString(gmrcpck.ELZ_UEX_PACKET_DATA_ID_TPC_MAC);


      String sUSR = buf_in.getDataString(gmrcpck.ELZ_UEX_PACKET_DATA_ID_USR);
      
      // Same password fallback order as GET and USE_START.
      int iPWD = gmrcpck.ELZ_UEX_PACKET_DATA_ID_AUTH_TXT;

      String sPWD = buf_in.getDataString(iPWD);
      if(sPWD == null) { iPWD = gmrcpck.ELZ_UEX_PACKET_DATA_ID_AUTH_TXTDB;
                         sPWD = buf_in.getDataString(iPWD);}

      if(sPWD == null) { iPWD = gmrcpck.ELZ_UEX_PACKET_DATA_ID_AUTH_ELZHASH;
                         sPWD = buf_in.getDataString(iPWD);}

      if(sPWD == null) { iPWD = gmrcpck.ELZ_UEX_PACKET_DATA_ID_AUTH_AB1;
                         sPWD = buf_in.getDataString(iPWD);}      
      
      if(sPWD == null) iPWD = 0;

      display("CMD.uStop "+sUSR+" t:"+sTPC_NAME);

      buf_out.PrepareAckTo(buf_in, gmrcpck.ELZ_UEX_PACKET_ACK_ND);

      data.useStop(sUSR, sPWD, iPWD,  sTPC_NAME, sTPC_IP, sTPC_MAC, buf_in, buf_out);
     }
   break;

// -----------------------------------------
   default:
        display("CMD.??? ("+buf_in.getCommand()+")");
        buf_out.PrepareAckTo(buf_in, gmrcpck.ELZ_UEX_PACKET_ACK_ND);
  }

  return true;
 }

// ----------------------------------------------------------------------
// main loop to process client commands
@Override
public void run() 
   {
    // These locals hide the client-side fields of the same names. The handshake is filled in by
    // proc_handshake().
    byte[] handshake = new byte[gmrcpck.ELZ_UEX_HANDSHAKE_SIZE];

    int dCONV_MODE  = config.getConvMode();     // inicialmente por defecuto
    int dCONV_TOUT  = config.getConvTimeoutSecs()*1000;

    int iLoopCtr = 0;

    gmrcpck bin  = new gmrcpck(this, config);
    gmrcpck bout = new gmrcpck(this, config);

    // Registers before the handshake, so every exit path must go through end() to unregister.
    server.addCon(this);

    try   {

      sIP = connection.getInetAddress().toString();

      display("INIT.client at " + sIP);

      // handshake, usa secret inicial
      if(!bin.recv(config.getSecret().getBytes(), null, 0))
             { end(); return; }
                              
      display("INIT.client helo");

      dCONV_MODE = proc_handshake(bin, bout, handshake, dCONV_MODE);
      if(dCONV_MODE == 0) { end(); return;} 

      // The client's timeout replaces the configured one. For example, 30 seconds gives 30000 ms.
      dCONV_TOUT = bin.getTimeoutSecs()*1000;

      display("INIT.client ack");

						if(!bout.send(config.getSecret().getBytes(), handshake, dCONV_MODE)) 
							{ end(); return; }

      // main loop
      display("LOOP.client (tout="+dCONV_TOUT+"ms)...");

      // The idle timer restarts only when a full basic structure is waiting. So the timeout counts
      // time since the last command began, not since the connection opened.
      long lTINI=System.currentTimeMillis();

						while(true) {

                       long lTNOW = System.currentTimeMillis();
                       
        if(lTNOW-lTINI > dCONV_TOUT) {
                 display("LOOP.TIMEOUT  ("+
                         (lTNOW-lTINI)+" > "+dCONV_TOUT+"ms)");
                 end();
                 return;
                 }

                       // dataReady() sleeps 100 ms when nothing is ready, so this loop polls about
                       // ten times per second rather than blocking.
                       if(!dataReady()) continue;

                       display("LOOP.client --------");						

                       lTINI = System.currentTimeMillis();

 									 // Any receive or send failure leaves the loop, and the
 									 // connection is then closed by the end() call after the try
 									 // block.
 									 if(!bin.recv(config.getSecret().getBytes(), handshake, dCONV_MODE)) break;

										if(!proc_command(bin, bout)) break;

										if(!bout.send(config.getSecret().getBytes(), handshake, dCONV_MODE)) break;

                      // Counts each completed request/reply round trip.
                      display.addCommand();		

                      if(bCOMMAND_EXIT) display.stop();
                                            
                      iLoopCtr++;

                      display("LOOP.wait "+
                              "-----("+iLoopCtr+")-----");

                     }

             }
      catch (Exception e) {
          display("Client exception "+e);
         }

    end();
   }

// ---------------------------------------------------------------------
// esperar que llegue un registro, 100 ms entre sondeos
public boolean dataReady() 
   {
    try  {
          // Waits for at least one basic packet structure's worth of bytes, so recv() is not
          // started on a fragment shorter than a header. Exceptions, including an interrupted
          // sleep, are swallowed and read as not ready.
          if(input.available()>= 
                                 gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE) 
                 { return true; }

          sleep(100);
         }
     catch (Exception e) { }

   return false;
  }

// ---------------------------------------------------------------------
// envia al canal un bloque especifico s/errores
// devuelve nro de bytes transmitidos
public int send(byte[] data, int iOffset, int iLen)
				{
     int iSended = 0;
     
     // A zero length returns 0 without touching the stream.
     if(iLen == 0) return 0;
     
					try {
                  // The count is set before writing. A failed write returns 0 and is not added to
                  // the counters.
                  iSended = iLen;
                   // Writes the whole range or throws.
                   output.write(data, iOffset, iLen);
				      } catch(Exception e) {
                               display("Error except write line ");
                               return 0;
				      }

     display.addCounters(0, iSended);
     return iSended;
				}

// ---------------------------------------------------------------------
// recibe del canal un bloque especifico s/errores
// devuelve nro de bytes recibidos
public int recv(byte[] data, int iOffset, int iLen)
				{
    int iReaded = 0;

    if(iLen == 0) return 0;
    
				try {					
                  // read() can return fewer bytes than iLen. Callers get the actual count and must
                  // loop if they need the whole block.
                  iReaded = input.read(data, iOffset, iLen);
                  
                  // End of stream is reported as 0, the same as an error.
                  if(iReaded==-1) {
                     display("Error read line");
                     return 0;
                    } 
				} catch(Exception e) {
                        display("Error except read line");
                        return 0;
				}

     // Received bytes go in the first counter argument, sent bytes in the second.
     display.addCounters(iReaded, 0);
     return iReaded;
				}


// ---------------------------------------------------------------------
public void end()
   {
    try   {
      if (connection!=null) {
	// enviar aviso de extremo desconectado
	gmrcpck.sendDown(this);
	connection.close();
      }

      
      if(sIP != null) display("END.client at "+sIP);
      
     } catch (IOException ioe) { }

    // Runs even when closing throws, so the server's connection list is always updated.
    if(server != null) server.delCon(this); 
   }

}
