/*
 * Fetches a VAST document, parses it, and follows each Wrapper's AdTagURI to the next one, adding
 * every ad read to a chain. The chain ends at an InLine ad, or at an ad with neither InLine nor
 * Wrapper. The chain and the InLine's Linear creative id then become a VastDocument. Any failure
 * becomes a TrackException that carries the Error URLs of the ads read so far, with a VAST error
 * code chosen by the type of exception.
 */
package com.belbelix.vastparser;

import com.belbelix.androidsdk.TrackException;
import com.belbelix.vastparser.model.VastAd;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads a VAST tag and follows its Wrapper chain to the InLine ad, at most maxRedirections
 * wrappers deep.
 */
public class VastParser {

    private final int maxRedirections;

    /**
     * The supported types are checked later, by VastDocument.validate.
     */
    public VastParser(int maxRedirections, List<String> supportedTypes) {
        this.maxRedirections = maxRedirections;
    }

    /**
     * A failure carries the error URLs of the wrappers read before it.
     */
    public VastDocument parse(String vastTag) throws TrackException {
        XPath xPath = XPathFactory.newInstance().newXPath();
        List<VastAd> chain = new ArrayList<>();
        String url = vastTag;
        String creativeId;
        try {
            while (true) {
                Document document = load(url);
                VastAd ad = new VastAd(xPath, document);
                chain.add(ad);
                // An ad with no InLine and no Wrapper also ends the chain, and
                // VastDocument.validate later reports NO_ADS for it.
                if (ad.getInLine() != null || ad.getWrapper() == null) {
                    // XPath string evaluation gives "" when no Linear creative of an InLine
                    // matches.
                    creativeId = xPath.evaluate("/VAST/Ad/InLine/Creatives/Creative[Linear]/@id", document);
                    break;
                }
                // The check runs after the wrapper is added to the chain. With maxRedirections 2,
                // two wrappers are followed, and a third wrapper in a row (chain size 3) fails.
                if (chain.size() > maxRedirections) {
                    throw new TrackException(new Exception("More than " + maxRedirections + " wrappers"),
                            errorUrls(chain), ErrorCodes.WRAPPER_LIMIT);
                }
                // A wrapper without an AdTagURI leaves url null, and trim() in load then throws a
                // NullPointerException, which is reported as XML_PARSING.
                url = ad.getWrapper().getAdTagUri();
            }
        } catch (VastValidationException e) {
            throw new TrackException(e, errorUrls(chain), e.errorCode);
        } catch (IOException e) {
            throw new TrackException(e, errorUrls(chain), ErrorCodes.UNDEFINED);
        } catch (ParserConfigurationException | SAXException | XPathExpressionException
                | NullPointerException e) {
            throw new TrackException(e, errorUrls(chain), ErrorCodes.XML_PARSING);
        }
        return new VastDocument(chain, creativeId);
    }

    private static List<String> errorUrls(List<VastAd> chain) {
        // The chain may lack an InLine here; only the Error URLs collected across it are used.
        return new VastDocument(chain, null).getErrorUrls();
    }

    private static Document load(String url)
            throws IOException, ParserConfigurationException, SAXException {
        try (InputStream in = new URL(url.trim()).openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Every external entity resolves to empty input, so a DOCTYPE's external
                    // references load nothing.
                    return new InputSource(new StringReader(""));
                }
            });
            return builder.parse(in);
        }
    }
}
