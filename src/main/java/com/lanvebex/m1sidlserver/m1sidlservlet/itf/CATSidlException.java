/*
 * An IOException that carries a component, a message id, an optional cause and up to four scoped
 * groups of string parameters (base, request, advice, diagnostic), and turns itself into a
 * big-endian binary packet and back. Callers set each scope's count with setNbParam before any
 * setMessageParam, because the flat parameter array is sized from those counts on the first set.
 * stream writes a 20-byte header, the null-terminated catalog and message id, then length-prefixed
 * parameters, and adds the cause's message and stack trace as two extra diagnostic entries.
 * unstream reads that layout back into a new instance.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

/**
 *
 * CATSidlException permet d'envoyer a l'appelant une exception avec une pile d'exception
 * Les messages d'erreur sont classes en quatre groupes scopes: base, request, advice, diagnotic
 *
 * 1) Le groupe base contient un et un seul parametre, ce parametre porte le message d'erreur.
 * Le message doit commencer par "[dctr]"
 * exemple : "[dctr]Impossible de contacter le serveur sur l'adresse -host=..."
 *
 * 2) Le groupe request contient les informations dont va avoir besoin le handler cote client
 * pour rappeler le serveur ou realiser l'action demande
 *
 * exemple : "[call]META 22 MWServer"
 *
 *
 * 3) Le groupe des conseils. Le client doit essayer de donner le maximum d'informations utiles
 * au contexte et a l'utilisateur. Messages en langage naturel
 *
 * exemple : "Verifiez le certificat du serveur."
 *
 * 4) Le groupe des diagnotiques. Il doit contenir le maximum d'informations utiles au diagnotics d'erreur
 * exemple le code d'erreur errno.h, la methode java qui a plante, l'identite de l'utilisateur etc etc...
 *
 */
public class CATSidlException extends IOException {

	private static final long serialVersionUID = -1102809237062057689L;

	/**
	 * 20 bytes: a 4-byte total size, a 2-byte header size, ten single bytes and a 4-byte result
	 * code, in the order stream writes them.
	 */
	private static final int CATErrorTransportHeaderLength=20;
	public static final int E_FAIL=0x80004005;

	private Throwable _Cause;
	private String _Component;
	private String _MsgId;
	
	/**
	 * Holds the parameter count for each scope at index scope-1, so BASE_MESSAGE (1) maps to index
	 * 0 and DIAGNOSTIC_MESSAGE (4) to index 3.
	 */
	private int[] _TabNbParams= {0,0,0,0};
	private String[] _Parameters;

	public static final int BASE_MESSAGE=1;
	public static final int REQUEST_MESSAGE=2;
	public static final int ADVICE_MESSAGE=3;
	public static final int DIAGNOSTIC_MESSAGE=4;

    public CATSidlException(Throwable cause, String component, String msgid)
	{
        super("Error from ["+component+"] Id ["+msgid+"]");
		_Cause=cause;
		_Component=component;
		_MsgId=msgid;
    }
    public CATSidlException(String component, String msgid)
	{
		this(null, component, msgid);
    }

	public CATSidlException(String component)
	{
		this(null, component, null);
	}

	public CATSidlException()
	{
		this(null,null);
	}

	public String getComponent()
	{
		return _Component;
	}

	public String getMsgId()
	{
		return _MsgId;
	}

	public Throwable getCause()
	{
		return _Cause;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for any scope outside 1..4.
	 */
	public int getNbParam(int scope)
	{
		if (scope<BASE_MESSAGE || scope> DIAGNOSTIC_MESSAGE)
			throw new ArrayIndexOutOfBoundsException() ;
	
		return _TabNbParams[scope-1];			
	}

	/**
	 * number is 1-based within the scope; the flat index is the sum of the earlier scopes' counts
	 * plus number-1. With counts {1,2,0,3}, scope 4 number 2 gives nb=3 and index 4.
	 */
	public String getMessageParam(int scope, int number)
	{
		int nb=0;
		
		if (scope<BASE_MESSAGE || scope> DIAGNOSTIC_MESSAGE)
			throw new ArrayIndexOutOfBoundsException() ;

		if (number>_TabNbParams[scope-1] || number<1)
			throw new ArrayIndexOutOfBoundsException() ;

		for (int i=0; i<scope-1; i++)
			nb=nb+_TabNbParams[i];		
	
		return _Parameters[nb+number-1];
	}
    
	/**
	 * Counts changed after the first setMessageParam call do not resize the already allocated
	 * array.
	 */
	public void setNbParam(int scope, int nbParam)
	{
		if (scope<BASE_MESSAGE || scope> DIAGNOSTIC_MESSAGE)
			throw new ArrayIndexOutOfBoundsException() ;
	
		_TabNbParams[scope-1]=nbParam;
	}

	public void setMessageParam(int scope, int number, String param)
	{
		int nb=0;
		
		// Allocated once, from the total of the counts at the time of the first call.
		if (null==_Parameters)
			_Parameters=new String[_TabNbParams[0]+_TabNbParams[1]+_TabNbParams[2]+_TabNbParams[3]];

		if (scope<BASE_MESSAGE || scope> DIAGNOSTIC_MESSAGE)
			throw new ArrayIndexOutOfBoundsException() ;

		if (number<1)
			throw new ArrayIndexOutOfBoundsException() ;

		if (number>_TabNbParams[scope-1])
			throw new ArrayIndexOutOfBoundsException() ;

		for (int i=0; i<scope-1; i++)
			nb=nb+_TabNbParams[i];		
	
		_Parameters[nb+number-1]=param;		
	}

	/**
	 * Binary stream
	 */
	private static class CATErrorTransportHeader
	{
		public int        m_SzTotalMsg;		
		public short      m_SzHeader;		
		public byte       m_Flags;
		public byte       m_Vers;
		public byte       m_SzCatalog;
		public byte       m_SzMsgId;
		public byte       m_ErrType;
		public byte       m_Reserved;
		public byte       m_ParamCount0;
		public byte       m_ParamCount1;
		public byte       m_ParamCount2;
		public byte       m_ParamCount3;
		public int        m_HResultRC;
	}

	/**
	 * Returns null when the catalog or message id exceeds 255 bytes, when a count is too large for
	 * its header byte, or when writing fails. With catalog "AB", no message id and one base
	 * parameter "x", the size before the cause entries is 20 + (2+1) + (1+4) = 28.
	 */
	public byte[] stream()
	{
		ByteArrayOutputStream bAO=new ByteArrayOutputStream();
		DataOutputStream dAO=new DataOutputStream(bAO);

		CATErrorTransportHeader hdr=new CATErrorTransportHeader();

		String catalog;
		String message;
		byte[] catalogBytes=null;
		byte[] messageBytes=null;
		hdr.m_SzHeader=CATErrorTransportHeaderLength;
		int pktSize=CATErrorTransportHeaderLength;
	
		catalog=getComponent();
		if (null!=catalog)
		{
			catalogBytes=catalog.getBytes();
			// The length must fit in one unsigned header byte, and one more byte is counted for
			// the zero terminator written later.
			if (catalogBytes.length>255)
				return null;
			hdr.m_SzCatalog=(byte)catalogBytes.length;
			pktSize+=1+catalogBytes.length;
		}
	
		message=getMsgId();
		if (null!=message)
		{
			messageBytes=message.getBytes();
			if (messageBytes.length>255)
				return null;
			hdr.m_SzMsgId=(byte)messageBytes.length;
			pktSize+=1+messageBytes.length;
		}
		
		hdr.m_ErrType=2;
		hdr.m_HResultRC=E_FAIL;

		if (getNbParam(BASE_MESSAGE)>255)
			return null;
		hdr.m_ParamCount0=(byte)getNbParam(BASE_MESSAGE);
		if (getNbParam(REQUEST_MESSAGE)>255)
			return null;
		hdr.m_ParamCount1=(byte)getNbParam(REQUEST_MESSAGE);
		if (getNbParam(ADVICE_MESSAGE)>255)
			return null;
		hdr.m_ParamCount2=(byte)getNbParam(ADVICE_MESSAGE);
		// The limit is 253 because two more entries are added to this count, and the sum must
		// still fit in one byte.
		if (getNbParam(DIAGNOSTIC_MESSAGE)>253)
			return null;
		// The two extra diagnostic entries are the exception message and the stack trace, stored
		// in the last two slots of buffer.
		hdr.m_ParamCount3=(byte)(getNbParam(DIAGNOSTIC_MESSAGE)+2);
		
		int totalNbParm=getNbParam(BASE_MESSAGE)+getNbParam(REQUEST_MESSAGE)+getNbParam(ADVICE_MESSAGE)+getNbParam(DIAGNOSTIC_MESSAGE);
		byte[][] buffer=new byte[totalNbParm+2][];

		// Parameters are copied only when the array size equals the sum of all counts; otherwise
		// each one counted is sent as a null parameter.
		boolean isSet=null!=_Parameters && totalNbParm==_Parameters.length;
		if (totalNbParm>0)
		{
			for (int i=0; i<totalNbParm; i++)
			{
				try {
					// Parameters that were never set are sent as the text "Null parameter"
					// followed by the index, so each counted slot still gets a length and bytes.
					if (isSet && null!=_Parameters[i])
						buffer[i]=_Parameters[i].getBytes("UTF8");
					else
						buffer[i]=("Null parameter"+i).getBytes();
				} catch (UnsupportedEncodingException e)
				{
					buffer[i]=_Parameters[i].getBytes();
				}
				pktSize +=buffer[i].length+4;
			}
		}
		/*
		 * Put infos from incoming exception
		 */
		Throwable pAnswerExp=_Cause;
		// Without a cause, this exception's own message and stack trace are sent.
		if (pAnswerExp==null)
			pAnswerExp=this;

		// A single space replaces a null message so the entry is never empty.
		String exmsg=pAnswerExp.getMessage();
		if (null==exmsg)
			exmsg=" ";
		/*
		 * Put infos from incoming exception stack trace
		 */
		StringWriter strWr = new StringWriter();
		pAnswerExp.printStackTrace(new PrintWriter(strWr) );
		String stackTrace=strWr.toString();


		try {
			buffer[totalNbParm]=exmsg.getBytes("UTF8");
			buffer[totalNbParm+1]=stackTrace.getBytes("UTF8");
		} catch (UnsupportedEncodingException e)
		{
			buffer[totalNbParm]=exmsg.getBytes();
			buffer[totalNbParm+1]=stackTrace.getBytes();
		}
		
		pktSize+=buffer[totalNbParm].length+4;
		pktSize+=buffer[totalNbParm+1].length+4;
				
		// The total includes the header itself and each 4-byte length prefix.
		hdr.m_SzTotalMsg=pktSize;
				

		try {
			dAO.writeInt(hdr.m_SzTotalMsg);
			dAO.writeShort(hdr.m_SzHeader);
			dAO.writeByte(hdr.m_Flags);
			dAO.writeByte(hdr.m_Vers);
			dAO.writeByte(hdr.m_SzCatalog);
			dAO.writeByte(hdr.m_SzMsgId);
			dAO.writeByte(hdr.m_ErrType);
			dAO.writeByte(hdr.m_Reserved);
			dAO.writeByte(hdr.m_ParamCount0);
			dAO.writeByte(hdr.m_ParamCount1);
			dAO.writeByte(hdr.m_ParamCount2);
			dAO.writeByte(hdr.m_ParamCount3);
			dAO.writeInt(hdr.m_HResultRC);

			// Each string is followed by a zero byte, matching the 1 added to pktSize for it.
			if (null!=catalog)
			{
				dAO.write(catalogBytes);
				dAO.writeByte(0);
			}
		
			if (null!=message)
			{
				dAO.write(messageBytes);
				dAO.writeByte(0);
			}

			// Each entry is a 4-byte length followed by its bytes, in scope order, with the two
			// cause entries last.
			for (int i=0; i<buffer.length; i++)
			{
				dAO.writeInt(buffer[i].length);
				dAO.write(buffer[i]);
			}
		} catch (IOException e)
		{
			return null;
		}

		return bAO.toByteArray();
		
	}

	/**
	 * Returns null when the bytes are truncated or a parameter length is invalid. The result has
	 * no cause, and the total size, header size, flags, version, type and result code are read but
	 * not checked.
	 */
	public static CATSidlException unstream(byte[] b)
	{
		CATSidlException b_ret=null;
				
		DataInputStream dIS=new DataInputStream(new ByteArrayInputStream(b));
		CATErrorTransportHeader hdr=new CATErrorTransportHeader();

		String catalog=null;
		String msgID=null;
		String par[];
		byte[] buffer=null;

		try {
			hdr.m_SzTotalMsg=dIS.readInt();
			hdr.m_SzHeader=dIS.readShort();
			hdr.m_Flags=dIS.readByte();
			hdr.m_Vers=dIS.readByte();
			hdr.m_SzCatalog=dIS.readByte();
			hdr.m_SzMsgId=dIS.readByte();
			hdr.m_ErrType=dIS.readByte();
			hdr.m_Reserved=dIS.readByte();
			hdr.m_ParamCount0=dIS.readByte();
			hdr.m_ParamCount1=dIS.readByte();
			hdr.m_ParamCount2=dIS.readByte();
			hdr.m_ParamCount3=dIS.readByte();
			hdr.m_HResultRC=dIS.readInt();
			// The mask reads the signed Java byte as 0..255, so lengths from 128 to 255 written by
			// stream are restored correctly.
			if ((hdr.m_SzCatalog&0xFF)>0)
			{
				buffer=new byte[hdr.m_SzCatalog&0xFF];
				dIS.readFully(buffer);
				catalog=new String(buffer);
				// Skips the zero terminator that stream writes after the string.
				dIS.readByte();
			}
			if ((hdr.m_SzMsgId&0xFF)>0)
			{
				buffer=new byte[hdr.m_SzMsgId&0xFF];
				dIS.readFully(buffer);
				msgID=new String(buffer);
				dIS.readByte();
			}

			/*
			 * Parameters are decoded as UTF8
			 */
			int nbParams=(hdr.m_ParamCount0&0xFF)+(hdr.m_ParamCount1&0xFF)+
				(hdr.m_ParamCount2&0xFF)+(hdr.m_ParamCount3&0xFF);
			par=new String[nbParams];
			
			for (int i=0; i<nbParams; i++)
			{
				int length=dIS.readInt();
				// A negative length, or one larger than the bytes left, stops decoding before any
				// array is allocated for it.
				if (length<0 || length>dIS.available())
					throw new IOException("Invalid parameter length");
				buffer=new byte[length];
				dIS.readFully(buffer);
				try {
					par[i]=new String(buffer,"UTF8");
				} catch (UnsupportedEncodingException e)
				{
					par[i]=new String(buffer);
				}
			}
		} catch (IOException io)
		{
			return b_ret;
		}

		int offset=0;
		int param[]={hdr.m_ParamCount0&0xFF,hdr.m_ParamCount1&0xFF,
					 hdr.m_ParamCount2&0xFF,hdr.m_ParamCount3&0xFF};

		// The counts are set before any parameter, as setMessageParam needs, and the diagnostic
		// count includes the two trailing entries for the message and stack trace.
		b_ret=new CATSidlException(null, catalog, msgID);
		b_ret.setNbParam(BASE_MESSAGE,param[0]);
		b_ret.setNbParam(REQUEST_MESSAGE,param[1]);
		b_ret.setNbParam(ADVICE_MESSAGE,param[2]);
		b_ret.setNbParam(DIAGNOSTIC_MESSAGE,param[3]);

		// Walks the scopes in order and consumes par one entry at a time, which matches the flat
		// layout that getMessageParam indexes.
		for (int i=0; i<4; i++)
			for (int j=0; j<param[i]; j++)
				b_ret.setMessageParam(i+1,j+1,par[offset++]);

		return b_ret;
	}
}
