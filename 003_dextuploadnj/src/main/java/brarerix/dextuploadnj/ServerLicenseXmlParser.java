/*
 * Resolves the absolute path of a license file from an XML configuration file by matching its
 * license elements against this host's name and IP address. findProperLicenseFile first checks
 * that the configuration exists, is a regular file and is readable. It then reads the file as
 * UTF-8, drops any BOM and builds a DOM with external entities turned off. Next it queries
 * /dextuploadnj-licenses/license with XPath and picks one element's path attribute, resolving a
 * relative path against the configuration's directory. Failures surface as DEXTUploadNJ
 * exceptions, mostly the authenticate-failed kind.
 */
package brarerix.dextuploadnj;

import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Finds the license file configured for this host in the XML configuration.
 */
class ServerLicenseXmlParser
{
    public static String findProperLicenseFile(String xmlFilePath)
    {
        String licenseFilePath = null;

        File xmlFile = new File(xmlFilePath);
        if(!xmlFile.exists())
        {
            throw new DEXTUploadNJAuthenticateFailedException(String.format("[DEXTNJ: ServerLicenseXmlParser.findProperLicenseFile] The XML-configuration file[%1$s] does not exist."
                , xmlFile.getAbsolutePath()));
        }

        if(!xmlFile.isFile())
        {
            throw new DEXTUploadNJAuthenticateFailedException(String.format("[DEXTNJ: ServerLicenseXmlParser.findProperLicenseFile] The XML-configuration file[%1$s] is not file."
                , xmlFile.getAbsolutePath()));
        }

        if(!xmlFile.canRead())
        {
            throw new DEXTUploadNJAuthenticateFailedException(String.format("[DEXTNJ: ServerLicenseXmlParser.findProperLicenseFile] Not accessible file[%1$s].", xmlFile.getAbsolutePath()));
        }
        
        String hostName = null;
        String ip = null;
        Document doc;
        
        try
        {
            // The local host name and address are read once here and are compared, ignoring case,
            // with the hostname and ip attributes of each license element.
            InetAddress inet = InetAddress.getLocalHost();
            hostName = inet.getHostName().toUpperCase();
            ip = inet.getHostAddress();
        }
        catch (UnknownHostException e)
        {
            throw new DEXTUploadNJAuthenticateFailedException("[DEXTNJ: ServerLicenseXmlParser.findProperLicenseFile] The hostname and ip are unknown.", e);
        }

        try
        {
            String xml = NJIoUtil.getStringFromFile(xmlFile, "UTF-8");
            // Removing the BOM lets the parser see the XML declaration as the first character of
            // the string.
            xml = NJStringUtil.dicardUtf8Bom(xml);
            StringReader sr = new StringReader(xml);
            InputSource is = new InputSource(sr);

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setXIncludeAware(false);
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.parse(is);
            doc.getDocumentElement().normalize();
        }
        catch (DEXTUploadNJException e)
        {
            // An exception already raised by the reading step is passed on unchanged, so the
            // generic catch below does not wrap it a second time.
            throw e;
        }
        catch (Exception e)
        {
            throw new DEXTUploadNJAuthenticateFailedException(e);
        }

        try
        {
            XPathFactory xpathFactory = XPathFactory.newInstance();
            XPath xpath = xpathFactory.newXPath();

            XPathExpression expr = xpath.compile("/dextuploadnj-licenses/license");
            NodeList nodes = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);

            if(nodes.getLength() == 0)
            {
                throw new DEXTUploadNJAuthenticateFailedException("[DEXTNJ: ServerLicenseXmlParser.findProperLicenseFile] The XML-configuration file has no license elements.");
            }
            
            /**
             * A "cert" license whose hostname and ip match this host takes precedence;
             * otherwise the path of the last "eval" license is used.
             */
            String evalPath = null;
            String targetPath = null;           
            // getAttribute gives an empty string for a missing attribute, so no comparison here
            // meets null. A matching cert element ends the loop, so eval elements after it are
            // never read. For example, with eval(a), a cert for another host and eval(b) in that
            // order, evalPath ends as b and targetPath stays null.
            for(int i = 0; i < nodes.getLength(); i++)
            {
                if(((Element)nodes.item(i)).getAttribute("type").equalsIgnoreCase("cert")
                    && ((Element)nodes.item(i)).getAttribute("hostname").equalsIgnoreCase(hostName)
                    && ((Element)nodes.item(i)).getAttribute("ip").equalsIgnoreCase(ip))
                {
                    targetPath = ((Element)nodes.item(i)).getAttribute("path");
                    break;
                }
                
                if(((Element)nodes.item(i)).getAttribute("type").equalsIgnoreCase("eval"))
                {
                    evalPath = ((Element)nodes.item(i)).getAttribute("path");
                }
            }
            
            // A matching cert whose path is blank falls back to the last eval path seen before it.
            // When there is no eval path either, the lookup fails with the host name and IP in the
            // message.
            if(NJStringUtil.isNullOrWhiteSpace(targetPath))
            {
                if(!NJStringUtil.isNullOrEmpty(evalPath))
                {
                    targetPath = evalPath;
                }
                else
                {
                    throw new DEXTUploadNJAuthenticateFailedException(String.format("[DEXTNJ: ServerLicenseXmlParser.findProperLicenseFile] The license[%1$s, %2$s] element has no the value of the path attribute."
                        , hostName, ip));
                }
            }
            
            File target = new File(targetPath);
            // A relative path such as lic/a.key, in a configuration at /etc/app/licenses.xml,
            // resolves to /etc/app/lic/a.key. An absolute path is used as given.
            if (target.isAbsolute())
            {
                licenseFilePath = target.getAbsolutePath();
            }
            else
            {
                licenseFilePath = new File(xmlFile.getParent(), targetPath).getAbsolutePath();
            }
            
        }
        catch (DEXTUploadNJAuthenticateFailedException e)
        {
            throw e;
        }
        catch (XPathExpressionException e)
        {
            throw new DEXTUploadNJAuthenticateFailedException(e);
        }

        return licenseFilePath;
    }
}
