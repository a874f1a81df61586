/*
 * Undoes the format TranStrOfZip writes. It takes the text between the first <zip> and the last
 * </zip> in the current message body, decodes and decompresses it, and splices the result back in
 * place of the whole zip element.
 */
package com.brinofen.icbc.handler.trflqasfq;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.io.IOException;

/**
 * 
 * @classname: TranZipOfStr
*/
public class TranZipOfStr implements IHandler {
	public static Logger log = (Logger) HiContext.getCurrentContext().getProperty(
			"SVR.log");

	
	public void process(HiMessageContext ctx) throws HiException {
		
		log.info("............解压zip开始...........");
		
		HiMessage msg=ctx.getCurrentMsg();
		byte[] datain=((HiByteBuffer)msg.getBody()).getBytes();
		String dataStr=new String(datain);
		log.debug("root:"+dataStr);
		int start = dataStr.indexOf("<zip>");		
		int end = dataStr.lastIndexOf("</zip>");
		
		if(start!=-1)
		{
			log.info("...........length...........:"+start+"end:"+end+6);		
			// Adding 5 skips the five characters of <zip>, and end+6 below skips the six of
			// </zip>, so neither tag is kept.
			String recstr=dataStr.substring(start+5, end);
			log.info("-------------:"+recstr);
			try {
				String zipbase=new String(HiZipAndBase.UnZipandUnbase64(recstr));
				String datastrsend=dataStr.substring(0, start)
								+zipbase
								+dataStr.substring(end+6);												
				msg.setBody(new HiByteBuffer(datastrsend.getBytes()));
				log.debug(new String(((HiByteBuffer)msg.getBody()).getBytes()));
			} catch (IOException e) {
				log.info("解压zip失败");
				e.printStackTrace();
				// Unlike compression, a failure here stops processing by raising HiException
				// carrying the IOException's message.
				throw new HiException("", e.getMessage());
			}
				
		}else
		{
			log.info("不存在RD( 明细 )节点,不进行解压处理");
		}
		
		
	}
}
