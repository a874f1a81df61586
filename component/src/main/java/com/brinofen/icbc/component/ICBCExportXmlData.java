/*
 * Renders a configured batch format's data node into an XML string and stores it in the current
 * message body under ICBC_REQ. execute reads FormatName, Encoding and RootName, applies defaults,
 * and resolves the HiBatchProcess from the BatFormat configuration declaration. doExportXml swaps
 * in a copy of the message whose PlainText header holds a new HiXmlETF root, runs the data node,
 * restores the original message, then serializes the resulting dom4j document in the chosen
 * encoding.
 */
package com.brinofen.icbc.component;

import com.brinofen.atc.bat.HiBatchProcess;
import com.brinofen.engine.invoke.load.HiDelegate;
import com.brinofen.exception.HiAppException;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.message.HiXmlETF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 导出xml
 */
public class ICBCExportXmlData {
	public static final String BATCH_FORMAT = "BatFormat";

	private Logger log = HiLog.getLogger("KT_ICBC.trc");

	@SuppressWarnings("deprecation")
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		String formatName = args.get("FormatName");
		String encoding = args.get("Encoding");
		String rootName = args.get("RootName");

		// Only a null Encoding falls back to GB2312. An empty string is kept as it is, whereas
		// RootName becomes ROOT when it is null or empty.
		if (encoding == null) {
			encoding = "GB2312";
		}

		if (StringUtils.isEmpty(rootName)) {
			rootName = "ROOT";
		}

		if (StringUtils.isEmpty(formatName)) {
			throw new HiException("220026", "FormatName");
		}
		HiBatchProcess batchProcess = findFormatNode(formatName, ctx);
		return doExportXml(ctx, batchProcess, encoding, rootName);
	}

	private int doExportXml(HiMessageContext ctx,
			HiBatchProcess batchProcess,String encoding, String rootName) throws HiException {

		HiMessage msg = ctx.getCurrentMsg();

		if (log.isDebugEnabled()) {
			log.debug("doExportXml start");
		}

		// The data node writes into the PlainText header of the current message. A copy carrying
		// the new XML root is therefore made current, and the original is put back right after
		// processing.
		HiMessage newMsg = new HiMessage(msg);
		HiXmlETF xmlRoot = new HiXmlETF();
		xmlRoot.getNode().setName(rootName);
		newMsg.setHeadItem("PlainText", xmlRoot);

		ctx.setCurrentMsg(newMsg);
		batchProcess.getDataNode().process(ctx);
		ctx.setCurrentMsg(msg);

		Document doc = xmlRoot.getNode().getDocument();

		// 输出流OutputFormat设置
		OutputFormat format = OutputFormat.createCompactFormat();
		format.setExpandEmptyElements(true);//空元素输出为成对标签
		// The same encoding names the XML declaration and decodes the bytes below, so the string
		// matches what the writer produced.
		format.setEncoding(encoding);
		String tranData = "";
		try {

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			XMLWriter writer = new XMLWriter(os, format);
			writer.write(doc);
			writer.flush();
			tranData = os.toString(encoding);

		} catch (UnsupportedEncodingException e) {
			log.error("", e);
			throw new HiException(e.getMessage());

		} catch (IOException e) {

			throw new HiException(e.getMessage());
		}
		if (log.isDebugEnabled()) {
			log.debug("xmlData:========");
			log.debug(tranData);
			log.debug("================");
		}

		// The XML text goes into the original message's body, not into the copy.
		msg.getETFBody().setChildValue("ICBC_REQ",tranData);

		if (log.isDebugEnabled()) {
			log.debug("doExportXml end");
		}

		return 0;

	}

	@SuppressWarnings("unchecked")
	private HiBatchProcess findFormatNode(String formatName,
			HiMessageContext ctx) throws HiException {
		if (StringUtils.isEmpty(formatName)) {
			// The response code FRSP_CD is written to the current message before the application
			// exception is raised.
			ctx.getCurrentMsg().getETFBody().setChildValue("FRSP_CD", "341796");
			throw new HiAppException(-1, "220033", "");
		}

		// A missing BatFormat declaration and an unknown format name both raise 220204 with the
		// format name.
		HiDelegate rootObj = (HiDelegate) ctx.getProperty("CONFIGDECLARE", BATCH_FORMAT);

		if (rootObj == null) {
			throw new HiException("220204", formatName);
		}

		HiBatchProcess pro = (HiBatchProcess) rootObj.getChildsMap().get(
				formatName);
		if (pro == null) {
			throw new HiException("220204", formatName);
		}

		return pro;
	}

}
