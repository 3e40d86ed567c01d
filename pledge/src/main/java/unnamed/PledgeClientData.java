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
		this.profileId = other.profileId;
		this.sessionKey = other.sessionKey;
		this.serverUrl = other.serverUrl;
	}

	public String guid = "";
	public String clientId = "";
	public String profileId = "";
	public String sessionKey = "";
	public String serverUrl = "";
	
	@Override
	public String toString()
	{
		return "GUIDV1: "+guid+" CLIENTD: "+clientId;
	}
	
	public boolean hasProfileId()
	{
		if(profileId != null && profileId.length() > 0)
		{
			return true;
		}
		return false;
	}
}
