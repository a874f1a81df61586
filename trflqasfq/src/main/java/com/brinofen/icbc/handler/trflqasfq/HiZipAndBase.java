/*
 * Compresses bytes with GZIP and encodes them as MIME Base64 text, and reverses that, so a block
 * of a text message can travel as one printable string. ZipandBase64 and UnZipandUnbase64 are
 * inverse steps that share no state. The main method runs a round trip on a sample message: it
 * cuts the span from the first <rd> to the last </rd>, replaces it with a <zip> element, then
 * restores it.
 */
package com.brinofen.icbc.handler.trflqasfq;

import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import java.util.Base64;

public class HiZipAndBase {

	/**
	 * Read from the current context's SVR.log property once, when the class is first initialized.
	 */
	public static Logger log = (Logger) HiContext.getCurrentContext().getProperty(
			"SVR.log");

	
	/**
	 * Returns null for null input. An empty array still gives a non-empty string, because GZIP
	 * always writes a header and a trailer.
	 */
	public static String ZipandBase64(byte[] src) throws IOException {
		if (src == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(src);
		// Closing finishes the GZIP stream and writes the remaining data plus the CRC and length
		// trailer. Reading the buffer before this would give truncated data that fails to
		// decompress.
		gzip.close();
		// The MIME encoder splits its output into lines of at most 76 characters separated by
		// CRLF, so the result can span several lines.
		Base64.Encoder encoder = Base64.getMimeEncoder();
		return encoder.encodeToString(out.toByteArray());
	}
	/**
	 * Returns null for null or empty text. Text that is not valid Base64 makes the decoder throw
	 * IllegalArgumentException, not IOException. Data without a GZIP header throws IOException
	 * when the stream is opened.
	 */
	public static byte[] UnZipandUnbase64(String src) throws IOException {
		if (src == null || src.length() == 0) {
			return null;
		}
		// The MIME decoder skips characters outside the Base64 alphabet, so it accepts the line
		// breaks that ZipandBase64 inserts.
		Base64.Decoder decoder = Base64.getMimeDecoder();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(decoder
				.decode(src));
		GZIPInputStream gzip = new GZIPInputStream(in);
		// Decompresses in 256-byte chunks until read returns -1; a zero-byte read just loops
		// again.
		byte[] buffer = new byte[256];
		int bSize = 0;
		try {
			while ((bSize = gzip.read(buffer)) >= 0)
				out.write(buffer, 0, bSize);
		} finally {
			// Closed in finally so the inflater is released even when a corrupt stream makes read
			// throw.
			gzip.close();
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception{
		
		
		String xmlstr="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
       "<ROOT>"+
         "<CMS>"+
           "<eb>"+
             "<pub>"+
               "<TransCode>PERDIS</TransCode>"+
               "<CIS>100090003114525</CIS>"+
               "<BankCode>102</BankCode>"+
               "<ID>paf320140208A.y.1001</ID>"+
               "<TranDate>20140519</TranDate>"+
               "<TranTime>132810000</TranTime>"+
               "<fSeqno>201405191050391675</fSeqno>"+
             "</pub>"+
             "<in>"+
               "<OnlBatF>1</OnlBatF>"+
               "<SettleMode>0</SettleMode>"+
               "<RecAccNo>1001170319006734623</RecAccNo>"+
               "<RecAccNameCN>示例贸易有限公司</RecAccNameCN>"+
               "<RecAccNameEN>  </RecAccNameEN>"+
               "<TotalNum>2</TotalNum>"+
               "<TotalAmt>58</TotalAmt>"+
               "<SignTime>20140331132310000</SignTime>"+
               "<ReqReserved1>  </ReqReserved1>"+
               "<ReqReserved2>  </ReqReserved2>"+
               "<rd>"+
                       "<iSeqno>00175869</iSeqno>"+
                       "<PayAccNo>6222021001028668553</PayAccNo>"+
                       "<PayAccNameCN>张三</PayAccNameCN>"+
                       "<PayAccNameEN/>"+
                       "<PayBranch>102</PayBranch>"+
                       "<Portno>238</Portno>"+
                       "<ContractNo>BDP300093403</ContractNo>"+
                       "<CurrType>001</CurrType>"+
                       "<PayAmt>29</PayAmt>"+
                       "<UseCode/>"+
                       "<UseCN>保险理赔</UseCN>"+
                       "<EnSummary/>"+
                       "<PostScript>其它</PostScript>"+
                       "<Summary>其它</Summary>"+
                       "<Ref/>"+
                       "<Oref>00175869</Oref>"+
                       "<ERPSqn/>"+
                       "<BusCode/>"+
                       "<ERPcheckno/>"+
                       "<CrvouhType/>"+
                       "<CrvouhName/>"+
                       "<CrvouhNo/>"+
                       "<ReqReserved3/>"+
                       "<ReqReserved4/>"+
               "</rd>"+
               "<rd>"+
                       "<iSeqno>00175870</iSeqno>"+
                       "<PayAccNo>6222021001028668553</PayAccNo>"+
                       "<PayAccNameCN>张>三</PayAccNameCN>"+
                       "<PayAccNameEN/>"+
                       "<PayBranch>102</PayBranch>"+
                       "<Portno>238</Portno>"+
                       "<ContractNo>BDP300093403</ContractNo>"+
                       "<CurrType>001</CurrType>"+
                       "<PayAmt>29</PayAmt>"+
                       "<UseCode/>"+
                       "<UseCN>保险理赔</UseCN>"+
                       "<EnSummary/>"+
                       "<PostScript>其它</PostScript>"+
                       "<Summary>其它</Summary>"+
                       "<Ref/>"+
                       "<Oref>00175870</Oref>"+
                       "<ERPSqn/>"+
                       "<BusCode/>"+
                       "<ERPcheckno/>"+
                       "<CrvouhType/>"+
                       "<CrvouhName/>"+
                       "<CrvouhNo/>"+
                       "<ReqReserved3/>"+
                       "<ReqReserved4/>"+
               "</rd>"+
              "</in>"+
            "</eb>"+
          "</CMS>"+
        "</ROOT>";
		
		// indexOf finds the first <rd> and lastIndexOf the last </rd>, so one span covers every
		// record and whatever lies between them.
		int start=xmlstr.indexOf("<rd>");
		System.out.println(start);
		
		int end=xmlstr.lastIndexOf("</rd>");
		System.out.println(end);
		// Adding 5, the length of </rd>, keeps the closing tag: if the last </rd> starts at index
		// 900, the span ends at 905.
		String str=xmlstr.substring(start,end+5);
		System.out.println("1231:"+str);
		// getBytes here and new String below use the platform default charset, so both directions
		// need the same one for non-ASCII text to come back intact.
		String zipbase="<zip>"+ZipandBase64(str.getBytes())+"</zip>";
		System.out.println(zipbase);
		String datastrsend=xmlstr.substring(0,start)
				+zipbase
				+xmlstr.substring(end+5);
		System.out.println(datastrsend);
		
		
		//解压的调试
		int start1 = datastrsend.indexOf("<zip>");
		int end1 = datastrsend.lastIndexOf("</zip>");
		// Adding 5 skips the <zip> tag, so only the Base64 text is decoded.
		String recstr=datastrsend.substring(start1+5, end1);
		System.out.println("jiemi:"+recstr);
		try {
			String zipbase1=new String(UnZipandUnbase64(recstr));

			System.out.println("111"+zipbase1);
			// Adding 6, the length of </zip>, drops the closing tag, so the records return exactly
			// where the zip element stood.
			String datastrsend1=datastrsend.substring(0, start1)
					+zipbase1
					+datastrsend.substring(end1+6);
			System.out.println("111:"+datastrsend1);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
