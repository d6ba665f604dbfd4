package lanmefen.yuu.register;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The reader station: the "device" element of the XML output, named after this computer.
 */
public class DeviceData {
	public String name;

	public DeviceData() {
		try {
			this.name = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			this.name = "localhost";
		}
	}

	public Element getXmlElement(Document document) {
		Element device = document.createElement("device");
		device.setAttribute("name", this.name);
		return device;
	}
}
