/*
 * Carries only the common status fields, for a service type chosen by the caller.
 */
package cn.com.talvevo.assp.client.response;

public class ExceptionRespSet extends AbstractRespSet
{
	private static final long serialVersionUID = -4881155661693474976L;

	public ExceptionRespSet(int svcType, String version)
	{
		super(svcType, version);
	}
}
