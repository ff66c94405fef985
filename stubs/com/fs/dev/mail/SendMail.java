/*
 * Stand-in for the maker's mail library: a small working replacement that sends one message over
 * SMTP with Jakarta Mail, set from the MAIL_* entries of a mail section.
 */
package com.fs.dev.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

public class SendMail
{
	private String host, port, from, to, subject, body;
	private List files = new ArrayList();

	public void obtain(Map map)
	{
		if (map == null)
			return;
		host = (String)map.get("MAIL_HOST");
		port = (String)map.get("MAIL_PORT");
		from = (String)map.get("MAIL_FROM");
		to = (String)map.get("MAIL_TO");
		subject = (String)map.get("MAIL_SUBJECT");
		body = (String)map.get("MAIL_BODY");
	}

	public void attachFile(File file)
	{
		files.add(file);
	}

	public String getBody()
	{
		return body;
	}

	public void send(String text) throws Exception
	{
		if (host == null || to == null)
			throw new IllegalStateException("mail host and recipient (MAIL_HOST, MAIL_TO) are not set");
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", port == null ? "25" : port);
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		if (from != null)
			message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject == null ? "" : subject, "UTF-8");
		MimeMultipart content = new MimeMultipart();
		MimeBodyPart part = new MimeBodyPart();
		part.setText(text == null ? "" : text, "UTF-8");
		content.addBodyPart(part);
		for (int i = 0; i < files.size(); i++)
		{
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.attachFile((File)files.get(i));
			content.addBodyPart(attachment);
		}
		message.setContent(content);
		Transport.send(message);
	}
}
