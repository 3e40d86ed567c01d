/*
 * Serializable holder for a client's identity plus certificate and key text, with a copy
 * constructor that copies each field's reference. toString shows only guid and client id, and
 * hasCertificate is true for a non-null, non-empty certificate.
 */
package unnamed;

import java.io.Serializable;

public final class PledgeClientData implements Serializable
{
	static final long serialVersionUID = 18235012686970819L;

	public PledgeClientData(){}

	public PledgeClientData(PledgeClientData other)
	{
		this.guid = other.guid;
		this.clientId = other.clientId;
		this.certificate = other.certificate;
		this.publicKey = other.publicKey;
		this.privateKey = other.privateKey;
	}

	public String guid = "";
	public String clientId = "";
	public String certificate = "";
	public String publicKey = "";
	public String privateKey = "";
	
	@Override
	public String toString()
	{
		return "GUIDV1: "+guid+" CLIENTD: "+clientId;
	}
	
	public boolean hasCertificate()
	{
		if(certificate != null && certificate.length() > 0)
		{
			return true;
		}
		return false;
	}
}
