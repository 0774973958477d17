package cn.com.talvevo.assp.client.response;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TSAVerifyResponseSet extends AbstractRespSet
{
	private static final long serialVersionUID = 6038433639941882063L;
	/**
	 * the signedTime.
	 */
	private String signedTime;

	/**
	 * the subjetdn.
	 */
	private String subjectdn;

	/**
	 * the issuerdn.
	 */
	private String issuerdn;

	/**
	 * the digestalg.
	 */
	private String digestalg;

	/**
	 * the serialnumber.
	 */
	private String serialnumber;

	/**
	 * the dsBaseInfo.
	 */
	private Map dsBaseInfo = new HashMap();

	/**
	 * the dsCertInfo.
	 */
	private Map dsCertInfo = new HashMap();

	/**
	 * Default constructor.
	 */
	public TSAVerifyResponseSet(String version)
	{
		super(8, version);
	}

	/**
	 * @return the signedTime
	 */
	public String getSignedTime()
	{
		if (this.signedTime == null || this.signedTime.length() <= 0)
		{
			this.signedTime = (String) this.dsBaseInfo
					.get("signedtime");
		}
		if (this.signedTime == null)
		{
			return null;
		}

		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				new DateFormatSymbols(Locale.SIMPLIFIED_CHINESE));
		Date parsed = new SimpleDateFormat("yyyyMMddHHmmssz", Locale.ENGLISH).parse(this.signedTime,
				new ParsePosition(0));
		return parsed == null ? this.signedTime : formatter.format(parsed);
	}

	/**
	 * @param signedtime
	 *            the signedTime to set
	 */
	public void setSignedTime(String signedtime)
	{
		this.signedTime = signedtime;
	}

	/**
	 * @return the subjetdn
	 */
	public String getSubjectdn()
	{
		if (this.subjectdn == null || this.subjectdn.length() <= 0)
		{
			this.subjectdn = (String) this.dsCertInfo
					.get("subjectdn");
		}
		return subjectdn;
	}

	/**
	 * @param subjectdn
	 *            the subjectdn to set
	 */
	public void setSubjectdn(String subjectdn)
	{
		this.subjectdn = subjectdn;
	}

	/**
	 * @return the issuerdn
	 */
	public String getIssuerdn()
	{
		if (this.issuerdn == null || this.issuerdn.length() <= 0)
		{
			this.issuerdn = (String) this.dsCertInfo
					.get("issuerdn");
		}
		return issuerdn;
	}

	/**
	 * @param issuerdn
	 *            the issuerdn to set
	 */
	public void setIssuerdn(String issuerdn)
	{
		this.issuerdn = issuerdn;
	}

	/**
	 * @return the digestalg
	 */
	public String getDigestalg()
	{
		if (this.digestalg == null || this.digestalg.length() <= 0)
		{
			this.digestalg = (String) this.dsBaseInfo.get("digestalg");
		}
		return digestalg;
	}

	/**
	 * @param digestalg
	 *            the digestalg to set
	 */
	public void setDigestalg(String digestalg)
	{
		this.digestalg = digestalg;
	}

	/**
	 * @return the serialnumber
	 */
	public String getSerialnumber()
	{
		if (this.serialnumber == null || this.serialnumber.length() <= 0)
		{
			this.serialnumber = (String) this.dsCertInfo
					.get("serialnumber");
		}

		return serialnumber;
	}

	/**
	 * @param serialnumber
	 *            the serialnumber to set
	 */
	public void setSerialnumber(String serialnumber)
	{
		this.serialnumber = serialnumber;
	}

	/**
	 * @return the dsBaseInfo
	 */
	public Map getDsBaseInfo()
	{
		return dsBaseInfo;
	}

	/**
	 * @param dsBaseInfo
	 *            the dsBaseInfo to set
	 */
	public void setDsBaseInfo(Map dsBaseInfo)
	{
		this.dsBaseInfo = dsBaseInfo;
	}

	/**
	 * @return the dsCertInfo
	 */
	public Map getDsCertInfo()
	{
		return dsCertInfo;
	}

	/**
	 * @param dsCertInfo
	 *            the dsCertInfo to set
	 */
	public void setDsCertInfo(Map dsCertInfo)
	{
		this.dsCertInfo = dsCertInfo;
	}

	/**
	 * @return version.
	 */
	public String getCertVersion()
	{
		String result = null;
		if (dsCertInfo != null)
		{
			result = (String) dsCertInfo.get("version");
		}
		return result;
	}

}
