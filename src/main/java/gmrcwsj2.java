import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPBinding;

/*----------------------------------------------------------------
	gmrcwsj2
------------------------------------------------------------------*/
public class gmrcwsj2 {

	private gmrcuex					display;
	private gmrccfg					config;
	private gmrcdat					data;

	/*---------------------------------------------------------------- 
	 * gmrcwsj2
		Usa un Web Service basado en Java
	 ------------------------------------------------------------------
			Input:
				gmrcuex display
				gmrcdat data
				gmrccfg config
	 ------------------------------------------------------------------*/
	public gmrcwsj2(gmrcuex display,gmrcdat data,gmrccfg config){
		this.display = display;
		this.config = config;
		this.data = data;
	}

	/*----------------------------------------------------------------
			get - obtiene datos de usuario
	  ------------------------------------------------------------------
			  Input:
				  String 		USERCODE
				  String 		USERPASS - Password o PINCODE o NULL
				  int 			PINCODE - Pincode o 0
				  gmrcpck		RequestPacket - Paquete de petición or NULL
				  gmrcpck		ReplyPacket	Paquete de respuesta
	 ------------------------------------------------------------------*/
	public int get(
			String			sUSERCODE,
			String			sUSERPASS,
			int				iUSERPASS,
			gmrcpck	pck_in,
			gmrcpck pck_out){
		// Result bits, narrowed to int when stored. They stay 0 unless the success branch runs.
		long				lRESULT=0;
		// Stages go up in tens and hundreds and are reported as "Error W2.<step>". For example,
		// 150 means a failure during or just before the call, and 250 means no multiRef element in
		// the reply.
		int			iResultStep = 0; // Para debug de errores de getException


		/*---------------------------------------------------------------- 
		 * 							PARTE DEPENDIENTE DEL
		 * 							 WEB SERVICE EN CUESTIÓN 
		 ------------------------------------------------------------------*/	
		try{
			//Creamos un dispatcher para definir el método que llamaremos
			
			iResultStep = 1;
			
			display.addlog("WSJ2("+config.getWSJ2_URL()+")...");
			
			// Service and Dispatch are rebuilt on every call, with the endpoint read from config
			// each time.
			QName serviceName = new QName("ElizaWS");
			Service service = Service.create(serviceName);
			//configuramos el puerto del WebService
			QName portName = new QName("ElizaWSSOAP");
			service.addPort(portName, SOAPBinding.SOAP11HTTP_BINDING, config.getWSJ2_URL());
			iResultStep = 30;
			Dispatch dispatch =	service.createDispatch(portName, SOAPMessage.class, Service.Mode.MESSAGE);
			iResultStep = 50;
			SOAPBinding binding = (SOAPBinding) dispatch.getBinding();
			//Realizamos el mensaje de solicitud al WebService
			MessageFactory factory = binding.getMessageFactory();
			SOAPMessage request = factory.createMessage();
			request.getSOAPHeader();
			SOAPBody body = request.getSOAPBody();

			//Seteamos el nombre del método que deseamos llamar
			iResultStep = 70;
			QName qmsg = new QName("AutenticarUsuario");
			SOAPBodyElement soap_msg = body.addBodyElement(qmsg);
			
			//Seteamos los parametros que utilizará en método
			

			SOAPElement soap_user;
			SOAPElement soap_pass;
			// Each of the user and password elements is added only when its value is not null. A
			// request with both null carries only the operation element.
			if (sUSERCODE!=null){
				iResultStep = 111;
				QName q_usr = new QName("usuario");
				iResultStep = 113;
				soap_user = soap_msg.addChildElement(q_usr);
				iResultStep = 115;
				soap_user.addTextNode(sUSERCODE);
				iResultStep = 117;
			}
			if (sUSERPASS!=null){
				iResultStep = 121;
				QName q_pwd = new QName("password");
				iResultStep = 123;
				soap_pass = soap_msg.addChildElement(q_pwd);
				iResultStep = 125;
				soap_pass.addTextNode(sUSERPASS);
				iResultStep = 127;
			}


			SOAPMessage reply = null;
			iResultStep = 150;

			display.addlog("WSJ2: "+sUSERCODE);

			reply = (SOAPMessage)dispatch.invoke(request);


			iResultStep = 170;
			body = reply.getSOAPBody();

			//Obtenemos nodo SOAP-ENV:Body con la respuesta
			iResultStep = 210;
			SOAPElement soap_reply_body = reply.getSOAPBody();

			iResultStep = 250;
			QName multiResponseName = new QName("multiRef");
			// The first multiRef directly under Body is required. If it is absent, next() throws
			// and the call returns -1.
			SOAPElement soap_multiResponse = (SOAPElement)soap_reply_body.getChildElements(multiResponseName).next();
			iResultStep = 270;

			QName itemResponseName = new QName("item");
			QName itemKeySubName = new QName("key");
			QName itemValueSubName = new QName("value");
			Iterator soap_items = soap_multiResponse.getChildElements(itemResponseName);
			String sResultMsg = null;
			int iError = 0;

			while(soap_items.hasNext()){
				iResultStep = 310;
				SOAPElement soap_item = (SOAPElement)soap_items.next();
				iResultStep = 350;
				// An item without a key child or a value child ends the call at step 350 or 370.
				SOAPElement soap_aux = (SOAPElement)soap_item.getChildElements(itemKeySubName).next();
				String sKey = soap_aux.getTextContent();
				iResultStep = 370;
				soap_aux = (SOAPElement)soap_item.getChildElements(itemValueSubName).next();
				String sData = soap_aux.getTextContent();
				sData = sData.trim();
				// This is logged before the "true" mapping, so the log shows the trimmed value as
				// received.
				display.addlog("WSJ2 key("+sKey+")=["+sData+"]");
				// A value of "true" is kept as an empty string.
				if (sData.equals("true")){
					sData = "";
				}
				iResultStep = 390;
				// "ERROR" reads the code from the value. "ERROR <n>" reads it from the key after 6
				// characters: key "ERROR 7" with value "no" gives code 7 and message "no". A code
				// that is not numeric throws and the result is -1.
				if (sKey.equalsIgnoreCase("ERROR")){
					iError = Integer.parseInt(sData);
					display.addlog("WSJ2 Error ("+iError+")");
				}else 
					if (sKey.startsWith("ERROR ")){
						iError = Integer.parseInt(sKey.substring(6));
						sResultMsg = sData;
						display.addlog("WSJ2 Error ("+iError+"):"+sResultMsg);
					}
				// The last MSG or MENSAJE item wins.
				if (sKey.equalsIgnoreCase("MSG")||
						sKey.equalsIgnoreCase("MENSAJE")){
					sResultMsg = sData;
					display.addlog("WSJ2 msg:"+sResultMsg);
				}

				iResultStep = 510;
				// Matching is case-insensitive, keys not listed are skipped, and lecolp is written
				// to two fields.
				if (sKey.equalsIgnoreCase("lecol2")) {
					pck_out.addData(gmrcpck.ELZ_UEX_PACKET_DATA_ID_C1, sData);
				}
				if (sKey.equalsIgnoreCase("lenlec")) {
					pck_out.addData(gmrcpck.ELZ_UEX_PACKET_DATA_ID_DNI, sData);
				}
				if (sKey.equalsIgnoreCase("lefcad")) {
					pck_out.addData(gmrcpck.ELZ_UEX_PACKET_DATA_ID_VALIDED, sData);
				}
				if (sKey.equalsIgnoreCase("lefsus")) {
					pck_out.addData(gmrcpck.ELZ_UEX_PACKET_DATA_ID_SUSPENSION, sData);
				}
				if (sKey.equalsIgnoreCase("lecocf")) {
					pck_out.addData(gmrcpck.ELZ_UEX_PACKET_DATA_ID_C2, sData);
				}
				if (sKey.equalsIgnoreCase("lecolp")) {
					pck_out.addData(gmrcpck.ELZ_UEX_PACKET_DATA_ID_PATRON_PREFIX, sData);
					pck_out.addData(gmrcpck.ELZ_UEX_PACKET_DATA_ID_C3, sData);
				}
			}
			iResultStep = 610;
			// The check runs after every item has been read, so a non-zero code from any item
			// rejects the user. This still returns 1, with only KEY_ERROR set and possibly a null
			// message. Fields added earlier remain in pck_out.
			if (iError!=0){
				lRESULT = lRESULT | gmrcpck.ELZ_UEX_PACKET_GETUSER_RESULT_BITS_KEY_ERROR;//Error de usuario
				pck_out.addData(gmrcpck.ELZ_UEX_PACKET_DATA_MSG_ACK,sResultMsg);
				pck_out.setResult((int)lRESULT);
				return 1;
			}

			/*---------------------------------------------------------------- 
			 * 
			 * 							SI NO HAY ERROR ASUMIMOS
			 * 							USUARIO OK.
			 ------------------------------------------------------------------*/

			/*---------------------------------------------------------------- 
			 * 
			 * 							AHORA PASAMOS A LAS PROPIEDADES
			 * 							DEL USUARIO.
			 ------------------------------------------------------------------*/	

			lRESULT = lRESULT | gmrcpck.ELZ_UEX_PACKET_GETUSER_RESULT_BITS_USER_EXISTS;//Result OK acceso usuario
			// These three bits are set together only when no error code came back.
			lRESULT = lRESULT | gmrcpck.ELZ_UEX_PACKET_GETUSER_RESULT_BITS_USER_DATA;//Result OK addData Property
			lRESULT = lRESULT | gmrcpck.ELZ_UEX_PACKET_GETUSER_RESULT_BITS_KEY_OK;//Result OK usuario
			iResultStep = 710;
			display.addlog("WSJ2 get OK ("+sUSERCODE+")");
			pck_out.setResult((int)lRESULT);
			return 1;
		}catch(Exception e){
			display.addlog("WSJ2 get ERROR["+iResultStep+"] U("+sUSERCODE+
					") : "+e);
			// -1 means the service gave no usable answer. The log and the ack both carry the step.
			pck_out.addData(gmrcpck.ELZ_UEX_PACKET_DATA_MSG_ACK,"Error W2."+iResultStep+" - "+e);
			pck_out.setResult((int)lRESULT);
			return -1;
		}
	}


	/*----------------------------------------------------------------
	 * 			useStart
	 * Inicio de uso de tarjeta; este servicio no lo soporta
	 * y devuelve siempre -1.
	 * 
	 ------------------------------------------------------------------
		Input:	
			String USERCODE - Código de usuario
			String USERPASS - Password o PINCODE o NULL
			int    PINCODE - Pincode o 0
			String TPC_NAME - nombre de tercera pc
			String TPC_IP - ip de tercera pc
			String TPC_MAC - mac de tercera pc
	 ------------------------------------------------------------------*/
	public int useStart(
			String			sUSERCODE,
			String			sUSERPASS,
			int				iUSERPASS,

			String sTPC_NAME,
			String sTPC_IP,
			String sTPC_MAC,
			gmrcpck	pck_in,
			gmrcpck pck_out){
		return -1;
	}


	/*----------------------------------------------------------------
	 * 			useStop
	 * Fin de uso de tarjeta; este servicio no lo soporta
	 * y devuelve siempre -1.
	 * 
	 ------------------------------------------------------------------
		Input:	
			String USERCODE - Código de usuario
			String USERPASS - Password o PINCODE o NULL
			int    PINCODE - Pincode o 0
			String TPC_NAME - nombre de tercera pc
			String TPC_IP - ip de tercera pc
			String TPC_MAC - mac de tercera pc
	 ------------------------------------------------------------------*/
	public int useStop(
			String		sUSERCODE,
			String		sUSERPASS,
			int			iUSERPASS,
			String sTPC_NAME,
			String sTPC_IP,
			String sTPC_MAC,
			gmrcpck	pck_in,
			gmrcpck pck_out){
		return -1;
	}

}
