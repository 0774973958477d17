/*
 * Parses the XML file named by the trncfg key of the default configuration into TransConfig
 * holders, one for each child of the root element, keyed in a HashMap by the child's element name.
 * Each holder keeps the child's trnname text, the texts of the param elements under signList in
 * document order, and the group text.
 */
package app.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class TransConfig
{
	protected static final Log log = LogFactory.getLog(TransConfig.class);

	private String name;

	private String trnName;

	private List signList;

	private String group;

	public static Map loadAll()
	{
		Map map = new HashMap();
		String configPath = ConfigLoader.getDefault().getResourcePath("trncfg");
		try
		{
			Document doc = new SAXReader().read(configPath);
			Element root = doc.getRootElement();
			Iterator iter = root.elementIterator();
			while (iter.hasNext())
			{
				Element elm = (Element) iter.next();
				String name = elm.getName();
				String trnName = elm.elementText("trnname");
				Element signElm = elm.element("signList");
				// Without a signList element the shared immutable empty list is kept, so adding to
				// it later throws UnsupportedOperationException.
				List list = Collections.EMPTY_LIST;
				if (signElm != null)
				{
					Object[] params = signElm.elements("param").toArray();
					list = new ArrayList(params.length);
					for (int i = 0; i < params.length; i++)
					{
						list.add(((Element) params[i]).getText());
					}
				}
				String group = elm.elementText("group");
				// A repeated element name overwrites the earlier entry; a missing trnname or group
				// child leaves null.
				map.put(name, new TransConfig(name, trnName, list, group));
			}

		} catch (Exception e)
		{
			log.error("TransConfig.loadAll(): " + e.toString(), e);
			// Any read or parse failure is logged and rethrown unchecked, so no partial map is
			// returned.
			throw new RuntimeException("Parse trans configure file error!", e);
		}
		return map;
	}

	public TransConfig(String name, String trnName, List signList, String group)
	{
		this.name = name;
		this.trnName = trnName;
		this.signList = signList;
		this.group = group;
	}

	public String getName()
	{
		return name;
	}

	public String getTrnName()
	{
		return trnName;
	}

	public List getSignList()
	{
		return signList;
	}

	public String getGroup()
	{
		return group;
	}
}
