/*
 * Stand-in for the WSJ1 (DatosLector, getData) and WSJ2 (ElizaWS, AutenticarUsuario)
 * SOAP web services that gmrcwsj1 and gmrcwsj2 call; the real ones are outside servers.
 * Answers both operations at any path, from a users file:
 *   <user>.password=...   <user>.lecol2=...   <user>.lenlec=...   (any <user>.<key>)
 * Start: java -cp target/gmrcuex.jar gmrcwsjstub 8089 users.properties
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class gmrcwsjstub {

	public static HttpServer start(int iPort, String sUsersFile) throws IOException {
		Properties users = new Properties();
		try (FileInputStream in = new FileInputStream(sUsersFile)) { users.load(in); }
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		server.createContext("/", exchange -> answer(exchange, users));
		server.start();
		return server;
	}

	private static String text(SOAPBody body, String sName) {
		NodeList nodes = body.getElementsByTagName(sName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static void item(SOAPElement multiRef, String sKey, String sValue) throws Exception {
		SOAPElement item = multiRef.addChildElement(new QName("item"));
		item.addChildElement(new QName("key")).addTextNode(sKey);
		item.addChildElement(new QName("value")).addTextNode(sValue);
	}

	private static void answer(HttpExchange exchange, Properties users) throws IOException {
		try {
			MimeHeaders headers = new MimeHeaders();
			headers.addHeader("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
			MessageFactory factory = MessageFactory.newInstance();
			SOAPBody request = factory.createMessage(headers, exchange.getRequestBody()).getSOAPBody();
			String sUser = text(request, "user");
			if (sUser == null) sUser = text(request, "usuario");
			String sPass = text(request, "password");

			SOAPMessage reply = factory.createMessage();
			SOAPElement multiRef = reply.getSOAPBody().addBodyElement(new QName("multiRef"));
			String sStored = users.getProperty(sUser + ".password");
			if (sStored == null) {
				item(multiRef, "ERROR 1", "Usuario desconocido: " + sUser);
			} else if (sPass == null) {
				item(multiRef, "ERROR 2", "Falta la password");
			} else if (!sStored.equals(sPass)) {
				item(multiRef, "ERROR 3", "Password incorrecta");
			} else {
				for (Enumeration<?> keys = users.propertyNames(); keys.hasMoreElements();) {
					String sKey = (String) keys.nextElement();
					if (sKey.startsWith(sUser + ".") && !sKey.equals(sUser + ".password"))
						item(multiRef, sKey.substring(sUser.length() + 1), users.getProperty(sKey));
				}
			}
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) { reply.writeTo(out); }
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("gmrcwsjstub en 127.0.0.1:" + args[0]);
	}
}
