/*
 * Builds a Swing window with a scrolling log and a status line of connection, command and traffic
 * counters, then creates the configuration, data, web-service and TCP server objects and hands
 * control to the server's accept loop. Other objects report events through addlog, addCon, delCon,
 * addCounters and addCommand, which update the shared counters and redraw the status line. main
 * picks the mode from its first argument: "console" skips all UI building, so listdata, list and
 * edit stay null and every UI call is guarded by a null check. "close" makes the constructor
 * connect to the local port, send an exit command and quit without listening.
 */
import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/*----------------------------------------------------------------
	gmrcuex
------------------------------------------------------------------*/
public class gmrcuex extends JFrame {
	private static int app_Ancho = 580;
	private static int app_Alto = 450;

	private static final String gmrcuex_version =
		"GMRCUEX Eliza 16.Y6B";

	private JTextField edit;
	private JList list;
	private DefaultListModel listdata;
	private gmrccfg config;
	private gmrctcp server;
	private gmrcdat data;
	private gmrcwsj1 wsj1;
	private gmrcwsj2 wsj2;

	private static gmrcuex display;

	/**
	 * main sets this to 0 for console mode; any other value builds the window.
	 */
	private static int IO = 1; //GUI,Console
	private static int CLOSE = 0; // 1=do close

	/**
	 * cons counts open connections, while cons_top counts every connection ever added and is never
	 * decremented, so five opens and three closes show "Conexiones:2 (5)".
	 */
	private int cons 		= 0;
	private int cons_top	= 0;
	/**
	 * Byte totals are kept in long and shown divided by 1024 with integer division, so 1500 bytes
	 * displays as 1 KB.
	 */
	private long lRecv;
	private long lSend;
	private long lCmds;

	/**
	 * updateStatus
	 * Actualiza la barra de información de estadisticas.
	 * 
	 * 
	 * */
	public void updateStatus(){
		if (edit!=null)
			edit.setText(
					"Conexiones:"+cons
					+" ("+cons_top+")"
					+"     "+"Comandos:"+lCmds
					+"     "+"KB.in:"+(lRecv/1024)
					+"     "+"KB.out:"+(lSend/1024)
					+"         "+"Inicio: "+gmrcdbg.getUpTime());


	}


	/**
	 * addCon
	 * 
	 * */
	public void addCon(){
		cons_top++;
		cons++;
		updateStatus();
	}


	/**
	 * delCon
	 * 
	 * */
	public void delCon(){
		cons--;
		updateStatus();
	}


	/**
	 * addCounters,
	 * 
	 * @param iRecv int, bytes recibidos
	 * @param iSend int, bytes enviados
	 * */
	public void addCounters(int iRecv,int iSend){
		// No status refresh here; the new totals appear on the next updateStatus call from addCon,
		// delCon or addCommand.
		lRecv += iRecv; 
		lSend += iSend;
	}


	/**
	 * addCommand
	 * 
	 * */
	public void addCommand(){
		lCmds++;
		updateStatus();
	}

	private int screenLines = 0;

	/**
	 * addlog,
	 * Agrega entrada a la lista de pantalla verde
	 * 
	 * */
	public void addlog(String str){
		// Once 129 lines have been added since the last clear, the list is emptied and restarted
		// with a marker line, so it holds at most 130 entries.
		if (screenLines>128){
			if (listdata!=null) listdata.clear();
			if (listdata!=null) listdata.addElement("Clean Screen");
			screenLines = 0;
		}

		// Runs in both modes, so console mode still logs through gmrcdbg.
		gmrcdbg.addlog(str);

		String strlog;
		strlog = gmrcdbg.formatlinelog(str);

		if (listdata!=null) listdata.addElement(strlog);

		if (list!=null) list.ensureIndexIsVisible(screenLines);

		screenLines++;
	}


	/**
	 * addlogDepth,
	 * Agrega entrada a la lista de pantalla verde
	 * 
	 * @param str String con información
	 * */
	public void addlogDepth(String str){
		addlog(str);
	}


	/**
	 * clearScreen,
	 * Limpia la lista
	 * 
	 * */
	public void clearScreen(){
		if (listdata!=null) listdata.clear();
		if (listdata!=null) listdata.addElement("Clean Screen.");
		screenLines = 0;
	}

	/**
	 * gmrcuex,
	 * Inicializa el UI y el controlador
	 * 
	 * */

	public gmrcuex(){

		super(gmrcuex_version); 

		if (IO!=0){
			JMenu MainMenu = new JMenu("Opciones");
			MainMenu.setMnemonic(KeyEvent.VK_O);

			JMenuItem MainMenu_CLEARSCREEN 	= new JMenuItem("Limpiar pantalla");

			MainMenu.add(MainMenu_CLEARSCREEN);

			MainMenu_CLEARSCREEN.addActionListener(
					new ActionListener(){
						@Override
						public void actionPerformed(ActionEvent e) {
							clearScreen();
						}}
			);

			JMenuBar MainMenu_Container = new JMenuBar();
			MainMenu_Container.add(MainMenu);

			this.setJMenuBar(MainMenu_Container);

			listdata = new DefaultListModel();
			list = new JList(listdata);
			list.setAutoscrolls(true);

			JScrollPane barra = new JScrollPane(list);

			edit = new JTextField("");
			edit.setEditable(false);

			addlog(gmrcuex_version);

			updateStatus();

			display = this;

			// Because the close operation is DO_NOTHING_ON_CLOSE, choosing No keeps the window
			// open, and Yes exits through stop.
			display.addWindowListener(new WindowAdapter(){ 
				@Override
				public void windowActivated(WindowEvent e) { 
					display.repaint();
				}
				@Override
				public void windowClosing(WindowEvent e){
					int i = JOptionPane.showConfirmDialog(display, "\u00bfCerrar servidor?",gmrcuex_version,JOptionPane.YES_OPTION);
					if (i==JOptionPane.YES_OPTION){					
						display.stop();
					}else{
						display.repaint();						
					}

				}
			});


			this.getContentPane().setLayout(new BorderLayout());
			this.getContentPane().add(edit,BorderLayout.SOUTH);
			this.getContentPane().add(barra,BorderLayout.CENTER);
			this.setSize(app_Ancho,app_Alto);
			this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			this.setVisible(true);

			this.validate();
		}


		// config comes first because every other object takes it; wsj1 and wsj2 are created before
		// data is assigned, so they receive the field's value at that moment, null.
		config 	= new gmrccfg(this);
		wsj1 	= new gmrcwsj1(this,data,config);
		wsj2	= new gmrcwsj2(this,data,config);
		data 	= new gmrcdat(this,config,wsj1,wsj2);
		server 	= new gmrctcp(this,data,config);

		// Close mode sends the exit command only if the local connection succeeded, then exits
		// either way.
		if (CLOSE==1){
			gmrccon gmrc_con ;
			gmrc_con = server.connect("127.0.0.1", config.getPort(), config.getSecret());
			if (gmrc_con==null){
			}else{
				gmrc_con.command(gmrcpck.ELZ_UEX_PACKET_CMD_EXIT);
			}
			stop();
			return;
		}
		// start blocks in the accept loop and returns false when the port can't be opened or the
		// listener is closed; either way stop ends the process.
		if (!server.start()){// Reception
			stop();
		}
	}

	/**
	 * stop,
	 * Detiene el controlador
	 * 
	 * */	
	public void stop(){
		if (server!=null) server.stop();
		Toolkit.getDefaultToolkit().beep();
		System.exit(0);
	}

	/**
	 * main,
	 * 
	 * */
	@SuppressWarnings("deprecation")
	public static void main(String[] args) {

		// Only the first argument is checked, matched in all-upper or all-lower case; console mode
		// returns before the look-and-feel call.
		if (args!=null && args.length>0 && args[0]!=null)
			if (args[0].contentEquals("CONSOLE")||args[0].contentEquals("console")){
				IO=0;
				new gmrcuex();
				return;
			}

		if (args!=null && args.length>0 && args[0]!=null)
			if (args[0].contentEquals("CLOSE")||args[0].contentEquals("close")){
				CLOSE=1;
			}

		JFrame.setDefaultLookAndFeelDecorated(true);
		new gmrcuex();
	}

}
