/*
 * Fetches managed notification messages as XML and caches them, refreshing at most once per
 * configured interval. loadMessages first probes the configured host and port with a TCP connect,
 * then parses either the configured stream or the URL. A SAX handler turns MESSAGE and ACTION
 * elements into ManagedMessageImpl and ManagedMessageActionImpl objects, and the result replaces
 * the cached list.
 */
package com.aliyun.odps.studio.intellij.notification;

import com.aliyun.odps.studio.option.ManagedMessageSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ManagedMessageLoader {

    private static final Logger LOG = Logger.getInstance(ManagedMessageLoader.class);
    /**
     * Replaced wholesale on each refresh. Between refreshes, callers get the same list instance.
     */
    private List<ManagedMessage> _messages;
    private long _lastCheckTimeMillis;
    private ManagedMessageSettings _settings;

    public ManagedMessageLoader() {
        _messages = ContainerUtil.newArrayList();
        // Zero makes the first call eligible for a refresh.
        _lastCheckTimeMillis = 0;
        _settings = StudioSettingsManager.getInstance().getStudioSettings().managedMessageSettings;
    }

    public List<ManagedMessage> loadMessages() {
        long currentTimeMillis = System.currentTimeMillis();
        // Reloads only when more than checkTimeIntervalMillis has passed. For example, with an
        // interval of 60000 and a last check at time T, calls up to T+60000 return the cache.
        if (currentTimeMillis - _lastCheckTimeMillis > _settings.checkTimeIntervalMillis) {
            // When the host is unreachable, the check time is not advanced, so the next call tries
            // again and the old messages stay.
            if (testHostConnectivity()) {
                // A configured inputStream takes precedence over the URL.
                _messages = loadMessages0(_settings.inputStream != null ?
                                          new InputSource(_settings.inputStream) : new InputSource(_settings.url));
                // Advanced even when parsing failed and an empty list came back, so the empty
                // result is kept until the next interval.
                _lastCheckTimeMillis = currentTimeMillis;
            }
        }
        return _messages;
    }

    public boolean testHostConnectivity() {
        try (Socket socket = new Socket()){
            // Only probes reachability: the connect must finish within timeoutMillis, and
            // try-with-resources closes the socket right away.
            socket.connect(new InetSocketAddress(_settings.host, _settings.port), _settings.timeoutMillis);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private List<ManagedMessage> loadMessages0(InputSource inputSource) {
        try {
            List<ManagedMessage> messages = ContainerUtil.newArrayList();
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // the message xml is fetched remotely, so external entities and DTDs are not resolved
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();

            // A one-element array, because the anonymous handler cannot assign a captured local
            // variable but can update an array slot.
            ManagedMessageImpl[] currentMessage = new ManagedMessageImpl[1];
            saxParser.parse(inputSource, new DefaultHandler() {
                // The flags mark a start tag whose character data has not been handled yet. The
                // saved attributes feed the object built at that point.
                boolean bMessage;
                boolean bAction;
                Attributes messageAttributes;
                Attributes actionAttributes;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    // Element names match ignoring case. Other elements are ignored.
                    if (qName.equalsIgnoreCase("MESSAGE")) {
                        bMessage = true;
                        messageAttributes = attributes;
                    } else if (qName.equalsIgnoreCase("ACTION")) {
                        bAction = true;
                        actionAttributes = attributes;
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    // The message is built at the first character chunk after its start tag, and
                    // clearing the flag makes later chunks of the same element do nothing. For a
                    // tag followed only by whitespace, such as <message message="Hi">, the blank
                    // text triggers the fallback to the "message" attribute.
                    if (bMessage) {
                        String messageText = new String(ch, start, length);
                        currentMessage[0] = new ManagedMessageImpl();

                        ManagedMessageImpl message = currentMessage[0].message(StringUtil.isEmptyOrSpaces(messageText) ?
                                                                               messageAttributes.getValue("message") : messageText)
                                                                      .users(messageAttributes.getValue("users"))
                                                                      .studioVersions(messageAttributes.getValue("studioVersions"))
                                                                      .operatingSystems(messageAttributes.getValue("os"))
                                                                      .intelliJVersions(messageAttributes.getValue("intellijVersions"));
                        messages.add(message);

                        bMessage = false;
                        messageAttributes = null;
                    } else if (bAction) {
                        String actionText = new String(ch, start, length);
                        ManagedMessageActionImpl messageAction = new ManagedMessageActionImpl().displayText(StringUtil.isEmptyOrSpaces(actionText) ?
                                                                                                            actionAttributes.getValue("text") : actionText)
                                                                                               .id(actionAttributes.getValue("id"))
                                                                                               .url(actionAttributes.getValue("url"))
                                                                                               .arguments(actionAttributes.getValue("args"));
                        // An action attaches to the most recently built message. An action that
                        // comes before any message is dropped.
                        if (currentMessage[0] != null) {
                            currentMessage[0].addAction(messageAction);
                        }

                        bAction = false;
                        actionAttributes = null;
                    }
                }
            });
            LOG.info("Loading managed messages: " + messages.size() + " message(s) are loaded.");
            return messages;
        } catch (Exception e) {
            LOG.warn("Encounter exceptions when parsing the retrieved message xml");
            LOG.warn(e);
            return ContainerUtil.emptyList();
        }
    }

}
