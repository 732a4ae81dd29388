// Stand-in for the QuickBlox Android SDK and its server: key/value extension element of a chat message.
package com.quickblox.module.videochat.model.objects;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class MessageExtension implements PacketExtension {
	private final String name, namespace;
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public MessageExtension(String name, String namespace) {
		this.name = name;
		this.namespace = namespace;
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	@Override
	public String getElementName() {
		return name;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	@Override
	public String toXML() {
		StringBuilder xml = new StringBuilder("<").append(name).append(" xmlns=\"").append(namespace).append("\">");
		for (Map.Entry<String, String> value : values.entrySet()) {
			xml.append('<').append(value.getKey()).append('>').append(StringUtils.escapeForXML(value.getValue()))
					.append("</").append(value.getKey()).append('>');
		}
		return xml.append("</").append(name).append('>').toString();
	}
}
