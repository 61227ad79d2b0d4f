import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/*---------------------------------------------------------------- 
	gmrctcp -- Capa TCP del controlador por ethernet
------------------------------------------------------------------*/
public class gmrctcp {


	private gmrcuex display;
	private gmrccfg config;
	private gmrcdat data;


	private ServerSocket sck_server;

	/**
	 * Set only once the ServerSocket is open, so stop() skips close() when start() failed or never
	 * ran.
	 */
	private boolean bPORT_STARTED = false;


	/**
	 * gmrctcp
	 * constructor
	 * 
	 * 
	 * @param display object gmrcuex
	 * @param data object gmrcdat
	 * @param config object gmrccfg
	 * */
	public gmrctcp(gmrcuex display,gmrcdat data,gmrccfg config){
		this.display = display;
		this.config = config;
		this.data = data;
	}


	/**
	 * start
	 * Inicia el escuchado de puerto.
	 * Atiende conexiones hasta que se cierra el puerto.
	 * 
	 * @return false si no se pudo abrir el puerto o se detuvo la escucha
	 * */

	public boolean start(){

		// If the port cannot be bound, this logs and returns false with bPORT_STARTED still false.
		try {
			sck_server = new ServerSocket(config.getPort());
		} catch(IOException e) { 
			display.addlog("ERROR iniciando servidor TCP en puerto "+
					config.getPort()+" : "+e);
			return false;
		}

		bPORT_STARTED = true;
		display.addlog("Servidor iniciado en puerto "+config.getPort());

		try {
			// start() blocks its calling thread for as long as it serves. The loop leaves only
			// when accept() throws, for example after stop() closes the socket.
			while (true){
				Socket connection = sck_server.accept();	
				// Each accepted socket is passed to a new gmrccon together with this object. No
				// reference to it is kept here.
				new gmrccon(connection,this,display,data,config);


			}

		} catch(IOException e) { 
			display.addlog("Detenida recepción de peticiones");
			// The only way out of the loop is an exception, so start() never returns true.
			return false;
		} 
	}

	/**
	 * stop
	 * Cierra el puerto de escucha si estaba iniciado.
	 * 
	 * */
	public void stop(){
		if (bPORT_STARTED==false) return;
		display.addlog("Deteniendo servidor en puerto "+config.getPort());
		try {
			sck_server.close();
		} catch (IOException e) {
			display.addlog("ERROR CLOSING Listener: "+e);
		}
	}

	/**
	 * addCon
	 * Avisa al display de nueva conexión
	 * Permite estadísticas.
	 * 
	 * 
	 * */
	public void addCon(gmrccon con){
		display.addCon();
	}

	/**
	 * delCon
	 * Avisa al display de conexión cerrada.
	 * 
	 * 
	 * */
	public void delCon(gmrccon con){
		display.delCon();
	}	

	/**
	 * connect
	 * Inicia conexión con servidor remoto
	 * 
	 * 
	 * @param sServer dirección del servidor
	 * @param iPort puerto 
	 * @param sSecret password
	 * @return objeto gmrccon o null si hay error
	 * */
	public gmrccon connect(String sServer,int iPort,String sSecret){
		gmrccon gmrc_con;
		gmrc_con = new gmrccon(display,data,config);
		// Returns null whenever gmrccon.connect reports false.
		if (gmrc_con.connect(sServer,iPort,sSecret)){
			return gmrc_con;
		}else{
			return null;
		}
	}

}
