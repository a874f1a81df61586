/*
 * Builds a GBK XML message from message body fields and writes it as a single line into the field
 * named by dstFld. Each field in flds is paired by position with a dot-separated path in keys. The
 * first path's first segment becomes the document root, later segments are found or created
 * beneath it, and the field's value becomes the text of the last element. The document is then
 * serialized compactly with line breaks removed.
 */
package com.brinofen.icbc.component;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**********************************************************
 * 
 * 按keys中以“.”分隔的路径，将flds中各字段值生成xml报文，写入dstFld
 * 
 **********************************************************/
public class ICBCGenerateXML {
	@SuppressWarnings("unchecked")
	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {

		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger("KT_ICBC.trc");
		HiETF root = msg.getETFBody();
		String keys = HiArgUtils.getStringNotNull(args, "keys");
		String flds = HiArgUtils.getStringNotNull(args, "flds");
		String dstFld = HiArgUtils.getStringNotNull(args, "dstFld");

		String[] fldArr;
		String[] keysArr;
		// The separator "\\|" is a character set, so both '|' and '\' split. Adjacent separators
		// collapse, so an empty entry is dropped and shifts the pairing. keys must have at least
		// as many entries as flds.
		fldArr = StringUtils.split(flds, "\\|");
		keysArr = StringUtils.split(keys, "\\|");
		String reqData = "";
		/**
		 * 生成xml包报文
		 */
		Document doc = DocumentHelper.createDocument();
		Element rootEl = doc.getRootElement();
		for (int i = 0; i < fldArr.length; i++) {
			String tmpVal = root.getChildValue(fldArr[i]);
			if (log.isInfoEnabled()) {
				log.info("fldArr[i] = " + fldArr[i] + " tmpVal = " + tmpVal);

			}
			String[] arr = StringUtils.split(keysArr[i], ".");

			if (arr.length < 1) {
				if (log.isInfoEnabled()) {
					log.info("keysArr's Length < 1!");
				}
				continue;
			} else {
				// The document starts without a root, so current is null for the first path and
				// its first segment becomes the root element.
				Element current = rootEl;
				for (int j = 0; j < arr.length; j++) {
					if (current == null) {
						rootEl = doc.addElement(arr[j]);

						current = rootEl;
						continue;
					}
					// Any segment equal to the root's name is skipped, so later paths can repeat
					// the root. For example, REQ.HEAD.ID then REQ.HEAD.DATE give REQ containing a
					// single shared HEAD that holds ID and DATE.
					if (StringUtils.equals(doc.getRootElement().getName(),
							arr[j])) {
						continue;
					}

					Element tmpEl = current.element(arr[j]);
					if (tmpEl == null) {
						current = current.addElement(arr[j]);
					} else {
						current = tmpEl;
					}
				}

				// An empty value leaves the element without text, and it is still written as a
				// pair of tags.
				if (!StringUtils.isEmpty(tmpVal)) {
					current.addText(tmpVal);
				}

			}
		}

		// 输出流OutputFormat设置
		OutputFormat format = OutputFormat.createCompactFormat();
		format.setExpandEmptyElements(true);
		format.setEncoding("GBK");
		try {

			/**
			 * 此部分实现doc document转储到xmlString
			 */

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			XMLWriter writer = new XMLWriter(os, format);
			writer.write(doc);
			writer.flush();
			// The bytes are decoded as GBK, the encoding the header declares. Line breaks are
			// removed so the message is a single line.
			reqData = os.toString("GBK");
			reqData = StringUtils.replace(reqData, "\r", "");
			reqData = StringUtils.replace(reqData, "\n", "");

			if (log.isInfoEnabled()) {
				log.info("reqData : " + reqData);

			}
		} catch (UnsupportedEncodingException e) {

			log.error("", e);
		} catch (IOException e) {

			log.error("", e);
		}
		
		
		// If serialization fails, the error is only logged and dstFld receives an empty string.
		root.setChildValue(dstFld, reqData);
		return 0;
	}

}
