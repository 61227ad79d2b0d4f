import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

///////////////////////////////////////////////////////////////////
// clase con los datos de un paquete
///////////////////////////////////////////////////////////////////
public class gmrcpck 
{
	// valido?
	boolean bValid = false;

	// referencia a la conexion
	private gmrccfg	config = null;
    private gmrccon conv = null;

	// atributos basicos
	public static final int cTAG1_OFFSET			= 0;
	/**
	 * Byte 0 holds the tag and byte 1 the header length; the sixteen dwords start at byte 2, and
	 * dEX7 ends at byte 66, which is ELZ_UEX_STRUCT_BASIC_SIZE.
	 */
	public static final int cBSIZE_OFFSET			= 1;

	//
	// el sector de la cabecera sin cifrar
	//
	private int dMODE;								// modo de trabajo de la comunicacion
	public static final int dMODE_OFFSET			= 2;
	private int dSTATUS;							// status del paquete
	public static final int dSTATUS_OFFSET			= 6;
	private int dCMD;							    // comnado
	public static final int dCMD_OFFSET				= 10;
	private int dACK;								// resultado
	public static final int dACK_OFFSET				= 14;
	private int dHOP;								// hop en que se encuentra (si es preciso)
	public static final int dHOP_OFFSET				= 18;
	private int dHOPS;								// hops maximos (si es reenviado)
	public static final int dHOPS_OFFSET			= 22;
	private int dID;									// ID del registro solicitado
	public static final int dID_OFFSET			    = 26;

	// este sector si pudiera cifrarse tiene datos utiles
	private int dSES;								// identificador de sesion de uso por broker
	public static final int dSES_OFFSET			    = 30;
	private int dCHK;						        // datos de comprobacion de integridad
	public static final int dCHK_OFFSET				= 34;
	private int dSUM;								// datos de comprobacion de integridad
	public static final int dSUM_OFFSET				= 38;
	private int dHASH;								// hash de cliente
	public static final int dHASH_OFFSET			= 42;
	private int dSIZE;								// tamaño del paquete
	public static final int dSIZE_OFFSET	   		= 46;
	private int dTOUT;								// timeout en mseg
	public static final int dTOUT_OFFSET			= 50;

	private int dEX5;								// sin definir
	public static final int dEX5_OFFSET		   		= 54;
	private int dEX6;								// sin definir
	public static final int dEX6_OFFSET			    = 58;
	private int dEX7;								// sin definir
	public static final int dEX7_OFFSET     		= 62;

	// sector con los datos
	private byte[] bDATA = new byte[ELZ_UEX_BUFFER_SIZE+16];				    // los datos del paquete (y el relleno del cifrado)

	// estructura de los datos
	public static final int   dID_DATA_OFFSET			=0;				// para el campo
	public static final int   dSIZE_DATA_OFFSET			=4;				// para el campo
	public static final int   dTYPE_DATA_OFFSET			=8;				// para el campo

	// otros eventos locales
	public static final int	ELZ_UEX_PACKET_DATA_ID_NONE				= 0;
	public static final int	ELZ_UEX_PACKET_DATA_HANDSHAKE				= 31;
	public static final int	ELZ_UEX_PACKET_DATA_SIGN					= 32;

	// resultados
	public static final int	ELZ_UEX_PACKET_DATA_MSG_ACK				= 41;


	// de interfaz
	public static final int	ELZ_UEX_PACKET_DATA_ID_USR				= 51;
    // de usuario
	public static final int	ELZ_UEX_PACKET_DATA_ID_PWD				= 61;
	public static final int	ELZ_UEX_PACKET_DATA_ID_DIGEST				= 62;
	public static final int	ELZ_UEX_PACKET_DATA_ID_AUTH_TXT			= 71;
	public static final int	ELZ_UEX_PACKET_DATA_ID_AUTH_TXTDB			= 72;
	public static final int	ELZ_UEX_PACKET_DATA_ID_AUTH_ELZHASH		= 73;
	public static final int	ELZ_UEX_PACKET_DATA_ID_AUTH_AB1			= 74;

    // de conexion
	public static final int	ELZ_UEX_PACKET_DATA_ID_TPC_NAME			= 91;
	public static final int	ELZ_UEX_PACKET_DATA_ID_TPC_IP				= 92;
	public static final int	ELZ_UEX_PACKET_DATA_ID_TPC_MAC				= 93;

	// de nombre de gente
	public static final int	ELZ_UEX_PACKET_DATA_ID_NOMBRE				= 211;
	public static final int	ELZ_UEX_PACKET_DATA_ID_GRUPO				= 212;
	public static final int	ELZ_UEX_PACKET_DATA_ID_DNI					= 213;
	public static final int	ELZ_UEX_PACKET_DATA_ID_MAIL				= 214;
	public static final int	ELZ_UEX_PACKET_DATA_ID_MSG					= 215;


    // para estados
    public static final int ELZ_UEX_PACKET_DATA_ID_ALTA			= 221;
	public static final int	ELZ_UEX_PACKET_DATA_ID_VALIDED				= 222;
	public static final int	ELZ_UEX_PACKET_DATA_ID_SUSPENSION			= 223;

	// listas
	public static final int	ELZ_UEX_PACKET_DATA_ID_LIST_VALUE			= 311;

	// patrones
	public static final int	ELZ_UEX_PACKET_DATA_ID_PATRON_PREFIX				= 321;

	// tipos definidos preestablecidos
	public static final int	ELZ_UEX_PACKET_DATA_ID_PATRON_C					= 431;
	public static final int	ELZ_UEX_PACKET_DATA_ID_PATRON_R					= 541;
	public static final int	ELZ_UEX_PACKET_DATA_ID_PATRON_H					= 651;

	// info adicional
	public static final int	ELZ_UEX_PACKET_DATA_ID_TIPO				= 771;
	public static final int	ELZ_UEX_PACKET_DATA_ID_CENTRO				= 772;

	// otros eventos
	public static final int	ELZ_UEX_PACKET_DATA_ID_C1					= 881;
	public static final int	ELZ_UEX_PACKET_DATA_ID_C2					= 882;
	public static final int	ELZ_UEX_PACKET_DATA_ID_C3					= 883;

	// tipos
	public static final int	ELZ_UEX_PACKET_DATA_TYPE_BYTES				=0;				// array de bytes

	//
	// otras definiciones logicas
	//
	public static final byte ELZ_UEX_PACKET_TAG1	= 0x45;
	public static final int ELZ_UEX_PACKET_MODE_SIGN_BY_SECRET		= 0x0010;
	public static final int ELZ_UEX_PACKET_MODE_ENCODED_BY_HANDSHAKE	= 0x1000;

	// estados de paquete
	public static final int ELZ_UEX_PACKET_STATUS_ENCODED			= 0x1000;
	public static final int ELZ_UEX_PACKET_STATUS_HANDSHAKE			= 0x00010000;


	public static final int ELZ_UEX_PACKET_CMD_HANDSHAKE			= 0x48;

	public static final int ELZ_UEX_PACKET_CMD_ECHO				= 0x45;
	public static final int ELZ_UEX_PACKET_CMD_EXIT				= 0x58;



	public static final int ELZ_UEX_PACKET_CMD_GET				= 0x47;

	// bits de resultado de la consulta de usuario
	public static final int ELZ_UEX_PACKET_GETUSER_RESULT_BITS_KEY_OK			= 0x00000010;
	public static final int ELZ_UEX_PACKET_GETUSER_RESULT_BITS_KEY_ERROR		= 0x00000020;
	public static final int ELZ_UEX_PACKET_GETUSER_RESULT_BITS_USER_EXISTS	= 0x00001000;
	public static final int ELZ_UEX_PACKET_GETUSER_RESULT_BITS_USER_UNKNOW	= 0x00002000;
	public static final int ELZ_UEX_PACKET_GETUSER_RESULT_BITS_USER_DATA		= 0x00010000;

	public static final int ELZ_UEX_PACKET_CMD_USE_START		= 0x49;
	public static final int ELZ_UEX_PACKET_CMD_USE_STOP		= 0x46;

	public static final int ELZ_UEX_PACKET_ACK_TRUE		= 1;
	public static final int ELZ_UEX_PACKET_ACK_FALSE		= 0;
	public static final int ELZ_UEX_PACKET_ACK_ND			= 2;

	// hops maximos por defecto
	public static final int ELZ_UEX_DEF_MAX_HOPS			= 3;

	// tamaño del handshake comun a gambi y gateway
	public static final int ELZ_UEX_HANDSHAKE_SIZE		= 16;
	// tamaño para firmas
	public static final int ELZ_UEX_SIGN_SIZE				= 16;


	// tamaño de buffer
	public static final int ELZ_UEX_BUFFER_SIZE			= 2048;

	// para dwords
	public static final int ELZ_UEX_DWORD_SIZE			= 4;

	//
	public static final byte ELZ_UEX_STRUCT_BASIC_SIZE		= (ELZ_UEX_DWORD_SIZE*16)+2;
	/**
	 * Each data block starts with a 12-byte prefix of three dwords (ID, size and type), followed
	 * by the block data.
	 */
	public static final byte ELZ_UEX_STRUCT_DATA_BASIC_SIZE	= ELZ_UEX_DWORD_SIZE+ELZ_UEX_DWORD_SIZE+ELZ_UEX_DWORD_SIZE;


	//////////////////////////////////////////////////////
	// constructor
	//////////////////////////////////////////////////////
	public gmrcpck( gmrccon conx, gmrccfg config )
 	{
		conv = conx;
		this.config= config;
	}

	//////////////////////////////////////////////////////
	// funciones de acceso
	//////////////////////////////////////////////////////
	public void setCommand(int iCMD){ dCMD=iCMD; }
	public int getMode() { return dMODE; }
	public int getCommand() { return dCMD; }
    public int getHops() { return dHOPS; }
	public int getID() { return dID; }
    public int getStatus() { return dSTATUS; }
    // si es no hay timeout, se emplea el timeout de la conexioin
    public int getTimeoutSecs() { if( dTOUT==0 ) return config.getConvTimeoutSecs(); else /* en mseg */ return dTOUT/1000; }

	// la informacion "nativa" si...
	public int getResult() { return dACK; }
	public void setResult(int iResult) { dACK=iResult; }

	//////////////////////////////////////////////////////
	// informacion nativa de tipos de datos
	//////////////////////////////////////////////////////
	public byte  getBYTE ( byte bdata[], int iOffset){ return bdata[iOffset]; }
	public void setBYTE ( byte bdata[], int iOffset, byte data){ bdata[iOffset]=data; }
	public int getDWORD( byte bdata[], int iOffset )
	{
		// Little-endian: bytes 78 56 34 12 give 0x12345678. Each byte is masked so it is not
		// sign-extended.
		return ((bdata[iOffset+3]&0xff)<<24)
				|((bdata[iOffset+2]&0xff)<<16)
				|((bdata[iOffset+1]&0xff)<<8)
				|(bdata[iOffset+0]&0xff);
	}
	public void setDWORD(byte bdata[], int iOffset, int data )
	{
		// Same little-endian order as getDWORD.
		bdata[iOffset+3]=(byte)(data>>24);
		bdata[iOffset+2]=(byte)(data>>16);
		bdata[iOffset+1]=(byte)(data>>8);
		bdata[iOffset+0]=(byte)data;
	}

	//////////////////////////////////////////////////////
	// datos. Se almacenan en bloques precedidos de su id,
	// su tamaño y su tipo.
	//   +--------------------------------------+
	//   | bID (dWORD)   | bSIZE (DWORD) | bDATA|
	//   |_______________|_______________|______|
	//   |   campo 0     | tamaño campo 0|	... |
	//   +--------------------------------------+
	//   |     ........... |...............|......|
	//   |_______________|_______________|______|
	//   |   campo n     | tamaño campo n|	... |
	//   +--------------------------------------+
	// para añadir nuevos registros se encadenan tras el ultimo
	//////////////////////////////////////////////////////
	public int findData(int iID)
	{
		// Returns the offset of a block's prefix. 0 means not found, which can never be a real
		// offset because blocks start at 66 or later. With duplicate IDs the first block wins.
		int iPTR=0,iDATA_SIZE=0,iDATA_ID=0;

		// tamaño
		int iMAX=0;

		// no es valido?
		if( !bValid ) return 0;

		// encoded?
		if((dSTATUS&gmrcpck.ELZ_UEX_PACKET_STATUS_ENCODED)!=0) return 0;

		// los datos empiezan tras la cabecera
		iPTR=gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE;

		// max
		iMAX=dSIZE;

		// Any read past the buffer ends the search as not found.
		try
		{

		// mientras no sea el final
		while( iPTR<iMAX )
		{
			// obtiene el tamaño del campo actual
			iDATA_SIZE=getDWORD(bDATA,iPTR+gmrcpck.dSIZE_DATA_OFFSET);

			// un campo que no cabe en el paquete lo termina
			if( iDATA_SIZE<0 || iDATA_SIZE>iMAX-iPTR-gmrcpck.ELZ_UEX_STRUCT_DATA_BASIC_SIZE ) return 0;

			// obtiene el numero del campo actual
			iDATA_ID=getDWORD(bDATA,iPTR+gmrcpck.dID_DATA_OFFSET);

			// si es el campo buscado?
			if( iDATA_ID==iID ) return iPTR;

			// siguiente campo
			iPTR+=(gmrcpck.ELZ_UEX_STRUCT_DATA_BASIC_SIZE)+iDATA_SIZE;

		}// mientras no sea el final

		// no existe aun ese campo
		return 0;

		}
		catch( Exception e ) { return 0; }

	}// findData

	public int getData(int iID,byte bData[])
	{
		int iOffset=findData(iID);
		if( iOffset==0 ) return 0;
		int iDATA_SIZE=getDWORD(bDATA,iOffset+gmrcpck.dSIZE_DATA_OFFSET);
		// The stored size is returned even when bData is shorter or null; the copy is cut to
		// bData.length, so passing null asks only for the size.
		if( bData!=null)
			System.arraycopy(bDATA,iOffset+gmrcpck.ELZ_UEX_STRUCT_DATA_BASIC_SIZE,bData,0,Math.min(iDATA_SIZE,bData.length));
		return iDATA_SIZE;
	}

	// alternativa a los datos anteriores
	public String getDataString(int iID)
	{
		int iOffset=findData(iID);
		if( iOffset==0 ) return null;
		int iDATA_SIZE=getDWORD(bDATA,iOffset+gmrcpck.dSIZE_DATA_OFFSET);
		// Bytes are decoded with the platform default charset, as String.getBytes() uses in
		// addData(String).
		return new String(bDATA,iOffset+gmrcpck.ELZ_UEX_STRUCT_DATA_BASIC_SIZE,iDATA_SIZE);

	}

	// para añadir los datos, evita reemplazo
	public int addData(int iID, byte bData[],int iLen)
	{
		// no hace nada si falta algo
		if( !bValid ) return 0;

		// no hace nada si id no es valido
		if( iID==gmrcpck.ELZ_UEX_PACKET_DATA_ID_NONE ) return 0;

		// no hace nada si esta encoded
		if((dSTATUS&gmrcpck.ELZ_UEX_PACKET_STATUS_ENCODED)!=0) return 0;

		// no hay sitio
		if((dSIZE+gmrcpck.ELZ_UEX_STRUCT_DATA_BASIC_SIZE+iLen)>gmrcpck.ELZ_UEX_BUFFER_SIZE) return 0;

		// calcula la posicion base
		int iOffset=dSIZE;

		// coloca en el tamaño actual
		setDWORD(bDATA,(iOffset+gmrcpck.dID_DATA_OFFSET),iID);
		setDWORD(bDATA,(iOffset+gmrcpck.dSIZE_DATA_OFFSET),iLen);
		// addData only works once bValid is set, which recv, send and PrepareAckTo do. It always
		// appends, and returns the block start (at least 66), so 0 means nothing was added.
		setDWORD(bDATA,(iOffset+gmrcpck.dTYPE_DATA_OFFSET),gmrcpck.ELZ_UEX_PACKET_DATA_TYPE_BYTES);

		// copia encima los datos
		System.arraycopy(bData,0,bDATA,iOffset+gmrcpck.ELZ_UEX_STRUCT_DATA_BASIC_SIZE,iLen);

		// aumenta el tamaño
		dSIZE+=gmrcpck.ELZ_UEX_STRUCT_DATA_BASIC_SIZE+iLen;

		// ok
		return iOffset;

		}// addData

	public int addData( int iID, String sDATA )
	{
		// A null sDATA or any other error returns 0, the same as a failed add.
		try { byte bBytes[]=sDATA.getBytes(); return addData(iID,bBytes,bBytes.length); } catch( Exception e ) { return 0; }
	}

	// funciones para limpiar si es preciso
	public boolean cleanData()
	{
		//TODO .. y si limpia el cabecero?...
		dSIZE=gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE;
		// Zeroing runs from the end of the header to the end of bDATA, padding included; the
		// header bytes are kept.
		Arrays.fill(bDATA,ELZ_UEX_STRUCT_BASIC_SIZE,bDATA.length,(byte)0);
		return true;
	}// cleanData
	public boolean cleanHeader()
	{
		Arrays.fill(bDATA,0,ELZ_UEX_STRUCT_BASIC_SIZE,(byte)0);
		return true;
	}// cleanHeader



	/////////////////////////////
	// encoding
	/////////////////////////////
    public int MEMSET(byte a[],int i1,byte b,int i2)
	{
		// i2 is a byte count, not an end index.
		Arrays.fill(a,i1,i1+i2,b);
		return 0;
	}

	/**
	 * Arguments are in C order: destination first, then source, the reverse of System.arraycopy.
	 */
	public int MEMCPY(byte a1[], int i1, byte a2[], int i2, int op )
	{
		System.arraycopy(a2,i2,a1,i1,op);
		return 0;
	}

	// hash
	public boolean  MD5_hash(byte bSOURCE[],int iSZSOURCE,byte bRES[])
    {
		try
		{
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(bSOURCE,0,iSZSOURCE);
			// Writes 16 bytes at bRES[0], so bRES must hold at least 16 bytes.
			m.digest(bRES,0,16);

			return true;
		}
		catch( Exception e ) {  conv.display("hash e:"+e ); }
		return false;

	}// MD5

	// datos a cifrar, seed de generacion y resultado
	private final int MD5_ENCODE_MAX=4096;
	private final int MD5_ENCODE_BLOCK=16;
	public int MD5_encode(byte bData[],int iOffsetData,int iSZData, byte bS1[], int iOffsetS1,int iSZS1, byte bS2[], int iOffsetS2,int iSZS2, byte bRES[], int iOffsetRes )
	{
		byte[] buffer = new byte[MD5_ENCODE_MAX+1];
		byte[] digest = new byte[MD5_ENCODE_BLOCK];
		byte[] tmpData = new byte[MD5_ENCODE_MAX];

		try
		{

		// si supera el tamaño maximo posible se trunca
		int len = iSZData >= MD5_ENCODE_MAX ? MD5_ENCODE_MAX:iSZData;
		iSZData=len;

		MEMCPY(tmpData,0,bData,iOffsetData,iSZData );

        // si no coincide el tamaño...
		if( len%MD5_ENCODE_BLOCK!=0 )
		{
			// Pads with zeros up to the next 16-byte boundary, so 40 bytes become 48, and the
			// padded length is returned.
			int n = (MD5_ENCODE_BLOCK-(len%MD5_ENCODE_BLOCK));
			int i1=len;
			while( n>0 ) { tmpData[i1]=0; n--; i1++; }
			len=i1;
			iSZData=len;
		}
		else if( len==0 )
		{
			// Empty input becomes one zero block, so a successful call returns 16 and never 0.
			MEMSET(tmpData,0,(byte)0,MD5_ENCODE_BLOCK);
			len=MD5_ENCODE_BLOCK;
			iSZData=len;
		}

        //// inicializa xor data
		// obtiene el hash de la password y seed concatenado
		MEMCPY(buffer,0,bS1,iOffsetS1,iSZS1);
		MEMCPY(buffer,iSZS1,bS2,iOffsetS2,iSZS2);
		// Block 0 is keyed with MD5 of S1 followed by S2. buffer holds 4097 bytes, so iSZS1+iSZS2
		// must fit in it or the catch returns 0.
		MD5_hash(buffer,iSZS1+iSZS2,digest);


		// hace el xor inicial
		int i3 = 0;
		while( i3<MD5_ENCODE_BLOCK) {  tmpData[i3]^=digest[i3]; i3++; }

		// si solo era un bloque...
		if( len<=MD5_ENCODE_BLOCK )
		{
			// el resultado es el bloque
			MEMCPY(bRES,iOffsetRes,tmpData,0,len);
			return len;
		}

		// hace el resto
		int n=0;
		for( n=0; n<MD5_ENCODE_MAX; n+=MD5_ENCODE_BLOCK )
		{
			// si el bloque es el ultimo...
			if( n>(len-MD5_ENCODE_BLOCK) )
				break;
			else
			{
				// el bloque actual es...
				MEMCPY(buffer,iSZS1,tmpData,n,MD5_ENCODE_BLOCK);

				// hash
				MD5_hash(buffer,iSZS1+MD5_ENCODE_BLOCK,digest);

				// xor (todos los desplazamientos son +16)
				i3=0;
				while( i3<MD5_ENCODE_BLOCK) {  tmpData[i3+n+MD5_ENCODE_BLOCK]^=digest[i3]; i3++; }
			}
		}

		// el resultado es el cifrado
		MEMCPY(bRES,iOffsetRes,tmpData,0,len);

		// resulado
		return len;

		}// try
		catch( Exception e ) {  conv.display("encode e:"+e ); }
		return 0;
    }

	public int MD5_decode(byte bData[],int iOffsetData, int iSZData, byte bS1[], int iOffsetS1,int iSZS1, byte bS2[], int iOffsetS2, int iSZS2, byte bRES[], int iOffsetRes )
	{
		byte[] buffer = new byte[MD5_ENCODE_MAX+1];
		byte[] digest = new byte[MD5_ENCODE_BLOCK];
		byte[] r = new byte[MD5_ENCODE_BLOCK];
		byte[] tmpData = new byte[MD5_ENCODE_MAX];

		try
		{

		// si supera el tamaño maximo se trunca
		if( iSZData>=MD5_ENCODE_MAX ) iSZData=MD5_ENCODE_MAX;

		MEMCPY(tmpData,0,bData,iOffsetData,iSZData );

        //// inicializa xor data
		// obtiene el hash de la password y seed concatenado
		MEMCPY(buffer,0,bS1,iOffsetS1,iSZS1);
		MEMCPY(buffer,iSZS1,bS2,iOffsetS2,iSZS2);
		MD5_hash(buffer,iSZS1+iSZS2,digest);

        // hace el xor inicial
		MEMCPY(r,0,tmpData,0,MD5_ENCODE_BLOCK);
		int n=0,i4=0;
		while( n<MD5_ENCODE_BLOCK && n<iSZData) tmpData[n]^=digest[n++];

		// si solo era un bloque
		if( iSZData<=MD5_ENCODE_BLOCK )
		{
			// el resultado es el bloque
			MEMCPY(bRES,iOffsetRes,tmpData,0,iSZData);
			return iSZData;
		}

		// hace el resto
		int rlen=(((iSZData-1)/MD5_ENCODE_BLOCK)*MD5_ENCODE_BLOCK);
		// Blocks are undone from last to first so that block n-16 still holds encoded bytes when
		// it is hashed for block n, which is what MD5_encode hashed.
		for( n=rlen; n>0; n-=MD5_ENCODE_BLOCK )
		{
			// el bloque actual es (nivel previo)...
			if( n==MD5_ENCODE_BLOCK )
			{
				// el anterior bloque cifrado es el xor
				MEMCPY(buffer,iSZS1,r,0,MD5_ENCODE_BLOCK);
			}
			else
			{
				// el bloque cifrado anterior es el xor
				MEMCPY(buffer,iSZS1,tmpData,n-MD5_ENCODE_BLOCK,MD5_ENCODE_BLOCK);
			}

			// hash
			MD5_hash(buffer,iSZS1+MD5_ENCODE_BLOCK,digest);

			// xor-ado (todos los desplazamientos son -16)
			i4=0;
			// The iSZData limit lets a short last block be decoded, because its XOR does not need
			// the encoded padding that follows it.
			while( i4<MD5_ENCODE_BLOCK && (i4+n)<iSZData) { tmpData[i4+n]^=digest[i4]; i4++; }
		}

		// el resultado es el decifrado
		MEMCPY(bRES,iOffsetRes,tmpData,0,iSZData);

		// resulado
		return iSZData;

		}// try

		catch( Exception e ) {  conv.display("decode e:"+e ); }

		return 0;

	}// MD5_decode


	private int encode(byte bHandShake[], byte bSources[])
	{
		// base errada?
		if( !IsValid() ) return 0;

		// ya esta codificado?
		if((dSTATUS&gmrcpck.ELZ_UEX_PACKET_STATUS_ENCODED)!=0) return dSIZE;

		// corrige estado
		dSTATUS|=ELZ_UEX_PACKET_STATUS_ENCODED;
		// The header itself is never encoded, so the receiver reads this ENCODED bit in clear.
		setDWORD(bDATA,dSTATUS_OFFSET,dSTATUS);

		// encoding
		conv.display("encode ("+(dSIZE-gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE)+" of "+dSIZE+" b)");
		// The padded length is written, up to 15 bytes past dSIZE, and bDATA keeps 16 spare bytes
		// for this. A 40-byte body writes 48 bytes at offsets 66 to 113.
		return MD5_encode(bDATA,gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE,dSIZE -gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE,
							bSources,0,bSources.length,
							bHandShake,0,ELZ_UEX_HANDSHAKE_SIZE,
							bDATA,gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE);

	}

	private int decode(byte bHandShake[], byte bSources[])
	{
		// base errada?
		if( !IsValid() ) return 0;

		// ya estaba decodificado?
		if((dSTATUS&gmrcpck.ELZ_UEX_PACKET_STATUS_ENCODED)==0) return dSIZE;

		// corrige estado
		dSTATUS&=~ELZ_UEX_PACKET_STATUS_ENCODED;
		// ENCODED is cleared and written back to the header before verifySign runs. send signed
		// the packet before encode set the bit, so the header has to read as it did then.
		setDWORD(bDATA,dSTATUS_OFFSET,dSTATUS);

		// decoding
		conv.display("decode ("+(dSIZE-gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE)+" of "+dSIZE+" b)");
		MD5_decode(bDATA, gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE, dSIZE -gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE,
						bSources,0,bSources.length,
						bHandShake,0,ELZ_UEX_HANDSHAKE_SIZE,
						bDATA,gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE);

		return dSIZE;
	}

	/////////////////////////////
	// signing y verificacion de firmas
	/////////////////////////////
	private boolean calcSign(byte bSecret[], byte bSign_Real[])
	{
		try
		{

		// rfc 2104...
		Mac mac =null;
		// Get an hmac_md5 Mac instance and initialize with the signing key
		mac=Mac.getInstance("HmacMD5");
		// Create a specific key for the signing algorithm
		Key k1 = new SecretKeySpec(bSecret, 0,bSecret.length, "HmacMD5");
		// Prepare the Mac object to operate using the key
		mac.init(k1);
		// operar
		mac.update(bDATA,0, dSIZE);
		// HMAC-MD5 yields 16 bytes, which equals ELZ_UEX_SIGN_SIZE. The MAC covers bytes 0 to
		// dSIZE, header included, with the sign slot zeroed by the caller.
		mac.doFinal(bSign_Real,0);

		return true;

		}
		catch( Exception e )
		{
			conv.display("sign ex "+e);
			return false;
		}

	}

	private boolean addSign(byte bSecret[])
	{
		byte bSign_Real[] = new byte[gmrcpck.ELZ_UEX_SIGN_SIZE];

		// usa o crea
		int iOffset = findData(gmrcpck.ELZ_UEX_PACKET_DATA_SIGN);
		// Adding the sign block grows dSIZE after send has already written dSIZE into the header,
		// so the header size is rewritten before the HMAC is taken. An existing sign block is
		// reused.
		if( iOffset==0 ) iOffset=addData(gmrcpck.ELZ_UEX_PACKET_DATA_SIGN,bSign_Real,ELZ_UEX_SIGN_SIZE);

		// si hay errores
		if( iOffset==0 ) return false;

		// desplazamiento total
		iOffset+=gmrcpck.ELZ_UEX_STRUCT_DATA_BASIC_SIZE;

		// corrige el tamaño
		setDWORD(bDATA,dSIZE_OFFSET,dSIZE);

		// pone un signo a cero?
		// nota, usamos el signo ya existente....y lo ponemos a cero
		Arrays.fill(bDATA,iOffset,iOffset+gmrcpck.ELZ_UEX_SIGN_SIZE,(byte)0);

		// calcula la firma
		if( !calcSign(bSecret,bSign_Real) )	return false;

		// escribe el signo
		System.arraycopy(bSign_Real,0,bDATA,iOffset,gmrcpck.ELZ_UEX_SIGN_SIZE);

		// fin de exito
		conv.display("signed ("+dSIZE+" b)");
		return true;

	}

	private boolean verifySign(byte bSecret[])
	{
		byte bSign_Recv[] = new byte[ELZ_UEX_SIGN_SIZE];
		byte bSign_Real[] = new byte[ELZ_UEX_SIGN_SIZE];

		// usa
		int iOffset = findData(gmrcpck.ELZ_UEX_PACKET_DATA_SIGN);
		// A missing sign block fails verification. It also fails while the packet is still
		// encoded, because findData returns 0 in that case.
		if( iOffset==0 ) return false;

		// desplazamiento total
		iOffset+=gmrcpck.ELZ_UEX_STRUCT_DATA_BASIC_SIZE;

		// copia la firma
		System.arraycopy(bDATA,iOffset,bSign_Recv,0,gmrcpck.ELZ_UEX_SIGN_SIZE);

		// lo corrige..para comprobacion
		Arrays.fill(bDATA,iOffset,iOffset+gmrcpck.ELZ_UEX_SIGN_SIZE,(byte)0);

		// calcula la firma
		if( !calcSign(bSecret,bSign_Real) )	return false;

		// escribe el signo recibido en su sitio...(restaura original)
		System.arraycopy(bSign_Recv,0,bDATA,iOffset,gmrcpck.ELZ_UEX_SIGN_SIZE);

		// si no coinciden nope
		if( !Arrays.equals(bSign_Recv,bSign_Real)) return false;

		// fin de exito
		conv.display("sign ok ("+dSIZE+" b)");
		return true;

	}

 	/////////////////////////////
	// construye ack/resultado para paquete devuelto
	/////////////////////////////
	public boolean PrepareAckTo( gmrcpck srcPK, int iResult )
	{
		if( !srcPK.IsValid() ) return false;

		// basicos a defecto
		dSTATUS=0;
		dHOP=0;

		// limpia datos extra
		cleanData();
		// cleanData resets dSIZE to 66. dMODE and dTOUT are not reset and keep whatever this
		// object already held.
		cleanHeader();

		// coloca el resultado
		dACK=iResult;

		// rescato algunos parametros previos
		dCMD=srcPK.getCommand();
		dHOPS=srcPK.getHops();
		dID=srcPK.getID();

		// valido
		bValid=true;

		// bien
		return true;

	}// prepareackto

	/////////////////////////////
	// verifica tag y size. true si	OK
	/////////////////////////////
	private boolean CheckValid(byte bPK[])
	{
		try
		{

		if( getBYTE(bPK,cTAG1_OFFSET)!=gmrcpck.ELZ_UEX_PACKET_TAG1	) return false;
		if( getBYTE(bPK,cBSIZE_OFFSET)!=gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE	) return false;
		// A dSIZE below the header length is refused.
		if( getDWORD(bPK,dSIZE_OFFSET)<gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE	) return false;
		return true;

		} catch( Exception e ) { return false; }
	}

	/////////////////////////////
	private boolean IsValid()
	{
		return bValid;
	}

	/////////////////////////////
	// recv, verifica tag y size. true si	OK
	/////////////////////////////
	public boolean recv( byte bSecret[], byte bHandshake[], int dCONV_MODE )
	{

		// flags
		boolean bSigned = false;
		boolean bEncoded = false;

		// valido a priori
		bValid=false;

		// lee el chorizin de 66 bytes
		if( conv.recv(bDATA,0,gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE)!=gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE )
		{
			conv.display("recv error 1");
			return false;
		}

		// es valido en verdad?
		if( !CheckValid(bDATA) )
		{
			conv.display("recv error not valid");
			return false;
		}

		// tamaño correcto?
		dSIZE=getDWORD(bDATA,dSIZE_OFFSET);
		// The 66-byte header is read and checked first so dSIZE is known; sizes above the buffer
		// are refused before the rest is read.
		if( dSIZE>ELZ_UEX_BUFFER_SIZE )
		{
			conv.display("recv error size("+dSIZE+")>max("+ELZ_UEX_BUFFER_SIZE+")");
			return false;
		}

		// lee el resto del chorizin (dato)
		int dRESTSIZE=dSIZE-gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE;
		// CheckValid guarantees dSIZE >= 66, so dRESTSIZE is never negative.
		if( conv.recv(bDATA,gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE,dRESTSIZE)!=dRESTSIZE )
		{
			conv.display("recv error data");
			return false;
		}

		// extrae los datos de cabecera sin cifrar (necesario tenerlos antes)
		dMODE=getDWORD(bDATA,dMODE_OFFSET);
        // dMODE holds the mode the sender put in the header, that is its dCONV_MODE.
        dTOUT=getDWORD(bDATA,dTOUT_OFFSET);

		// extrae los datos de cabecera interoperable
		dSTATUS=getDWORD(bDATA,dSTATUS_OFFSET);
		dCMD=getDWORD(bDATA,dCMD_OFFSET);
		dACK=getDWORD(bDATA,dACK_OFFSET);
		dHOP=getDWORD(bDATA,dHOP_OFFSET);
		dHOPS=getDWORD(bDATA,dHOPS_OFFSET);
		dID=getDWORD(bDATA,dID_OFFSET);

		// valido
		bValid=true;

		// codificado...
		if( ((dMODE&gmrcpck.ELZ_UEX_PACKET_MODE_ENCODED_BY_HANDSHAKE)!=0)
				||( (dCONV_MODE&gmrcpck.ELZ_UEX_PACKET_MODE_ENCODED_BY_HANDSHAKE)!=0 ) )
		{
			// Without a handshake the data stays encoded. If signing is also required, verifySign
			// then fails because findData refuses encoded packets.
			if( bHandshake!=null )
			{
				// decodifica
				bEncoded=true;
				if( decode(bHandshake,bSecret)==0 )
				{
					// error
					conv.display("recv error decode");
					return false;
				}
			}
		}

		// signado..
		if( ((dMODE&gmrcpck.ELZ_UEX_PACKET_MODE_SIGN_BY_SECRET)!=0)
				||( (dCONV_MODE& gmrcpck.ELZ_UEX_PACKET_MODE_SIGN_BY_SECRET)!=0 ) )
		{
			// Either the packet's own mode or the caller's dCONV_MODE turns on the check, so
			// clearing the bit in the packet does not skip it.
			bSigned=true;
			if( !verifySign(bSecret) ) { conv.display("recv error signed"); return false; }
		}

		conv.display("Recvd (CMD:"+dCMD+")("+dSIZE+" b)" +" m("+dCONV_MODE +")"+ (bSigned?" sig":"") + (bEncoded?" enc":"") );

		// leido
		return true;

	}

	/////////////////////////////
	// send, true si OK
	/////////////////////////////
	public boolean send( byte bSecret[], byte bHandshake[], int dCONV_MODE )
	{
		// flags
		boolean bSigned = false;
		boolean bEncoded = false;

		// limpiamos...
		cleanHeader();

		// rellenamos cabecera
		setBYTE(bDATA,cTAG1_OFFSET,gmrcpck.ELZ_UEX_PACKET_TAG1);
		// cleanHeader zeroed all 66 header bytes, so dSES, dCHK, dSUM, dHASH and the dEX fields
		// always go out as zero.
		setBYTE(bDATA,cBSIZE_OFFSET,gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE);
		// addSign may grow dSIZE after this point and rewrites this field when it does.
		setDWORD(bDATA,dSIZE_OFFSET,dSIZE);

        // coloca los datos de cabecera sin cifrar
        setDWORD(bDATA,dTOUT_OFFSET,dTOUT);
		// The header carries the dCONV_MODE passed in; the stored dMODE is never sent.
		setDWORD(bDATA,dMODE_OFFSET,dCONV_MODE);

		// coloca los datos de cabecera interoperable
		setDWORD(bDATA,dSTATUS_OFFSET,dSTATUS);
		setDWORD(bDATA,dCMD_OFFSET,dCMD);
		setDWORD(bDATA,dACK_OFFSET,dACK);
		// The hop is sent one higher than dHOP, and dHOP itself is left unchanged.
		setDWORD(bDATA,dHOP_OFFSET,(dHOP+1));
		setDWORD(bDATA,dHOPS_OFFSET,dHOPS);
		setDWORD(bDATA,dID_OFFSET,dID);

		// valido
		bValid=true;

		// firmado...
		if( (dCONV_MODE& gmrcpck.ELZ_UEX_PACKET_MODE_SIGN_BY_SECRET)!=0 )
		{
			bSigned=true;
			if( !addSign(bSecret) ) { conv.display("send error sign"); return false; }
		}

		// codificado...
		if( ((dCONV_MODE&gmrcpck.ELZ_UEX_PACKET_MODE_ENCODED_BY_HANDSHAKE)!=0) )
		{
			if( bHandshake!=null )
			{
				// el flag no estorba en la codificacion cuando codificamos
				// realmente lo seterara al llamar a encode...
				// encode
				bEncoded=true;
				// encode returns 0 only on failure; an empty body still yields 16.
				if(   encode(bHandshake,bSecret)==0 )
				{
					// error
					conv.display("send error encode");
					return false;
				}

			}
		}

		// enviamos
		if( conv.send(bDATA,0,gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE)!=gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE )
		{
			conv.display("send error base "+gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE+" bytes.");
			return false;
		}
		// dSIZE counts the header too, so the body is dSIZE-66 bytes. Encoded padding past dSIZE
		// is not sent.
		if( conv.send(bDATA,gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE, dSIZE-gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE)!=(dSIZE -gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE) )
		{
			conv.display("send error extra "+(dSIZE -gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE)+" bytes.");
			return false;
		}

		conv.display("Sent (ACK:"+dACK+") ("+dSIZE+" b)" +" m("+dCONV_MODE +")"+ (bSigned?" sig":"") + (bEncoded?" enc":"") );

		// debe leerse despues
		return true;

	}

	public static void sendDown( gmrccon CONV )
	{
		// These are 66 zero bytes. The tag byte is 0, so recv on the other side rejects it as not
		// valid.
		byte bDATA[]= new byte[gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE];

		// envia
		CONV.send(bDATA,0,gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE);
	}


}
