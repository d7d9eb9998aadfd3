/*
 * Builds Swing table data for choosing a signing certificate from a KeyStore. getTableEntries
 * walks the key entries, reads names with X500Parser, works out a class level from the certificate
 * policy extension or the issuer name, and keeps an entry only when it passes the validity,
 * issuer-prefix, key-usage and class filters; each kept entry adds one row and one alias in the
 * same order. The two smaller helpers give a one-cell message table and an icon loaded from the
 * classpath.
 */
package norvonix.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;

@SuppressWarnings({"unchecked","rawtypes"})
public class Util {
	
	// Returns a model with one row and one column, so a message can be shown in a table view in
	// place of certificates.
	public static  TableModel getMessageDefaultTableModel(String columnName, String message) {
		String data[][] = { { message } };
		String column[] = { columnName };

		return new DefaultTableModel(data, column);
	}
	
	
	public static ImageIcon getImageIcon(String filename, String description)
	{
		// The name is resolved through the class loader, so it is a classpath resource path, not a
		// file-system path; null comes back when it is missing.
		URL url = Util.class.getClassLoader().getResource(filename);
		if (url == null)
		{
			System.err.println("Util getImage : resource not found:" + filename);
			return null;
		}
		return new ImageIcon(url, description);
	}
	
	// A filter of "0" turns the class check off; any other value is used as a regular expression
	// against the level "1", "2" or "3", so "2|3" keeps levels 2 and 3. type selects ENC, DSC or
	// ALL; null or any other value adds no rows.
	public static  TableEntriesBean getTableEntries(final String title, KeyStore keystore, boolean withValidation, String issuer,String type,String filter) throws KeyStoreException
	{
		List<String> aliases = null;
		Enumeration<String> aliasesEnum = keystore.aliases();
		
		DefaultTableModel tmpModel = new DefaultTableModel()
		{
			public final boolean isCellEditable(int r, int c)
			{
				return false;
			}
		};
		
		List<String> tmpHeading = new ArrayList<String>();
		tmpHeading.add("Common Name");
		tmpHeading.add("Issuer Name");
		tmpHeading.add("Serial No");
		tmpHeading.add("Expiry Date");

		for (String column : tmpHeading)
			tmpModel.addColumn(column);

		

		if (aliasesEnum != null)
		{
			aliases = new ArrayList<String>();

			while (aliasesEnum.hasMoreElements())
			{
				String tmpAlias = aliasesEnum.nextElement();
				// Each alias starts without a level, so one that is not set below matches no class
				// filter.
				String classLevel="";
				// Only entries holding a private key are listed; trusted-certificate entries are
				// skipped.
				if (keystore.isKeyEntry(tmpAlias))
				{
					X509Certificate tmpCertificate = (X509Certificate) keystore.getCertificate(tmpAlias);
					// A key entry without a certificate, such as a secret key, is skipped too.
					if (tmpCertificate == null)
						continue;

					String subjectName = new X500Parser(tmpCertificate.getSubjectX500Principal()).getCN();
					String issuerName = new X500Parser(tmpCertificate.getIssuerX500Principal()).getCN();
					long serialNo=tmpCertificate.getSerialNumber().longValue();
					String hexVal = Long.toHexString(serialNo);
					String issuerFilterStr="";
					String serialnoFilterStr="";
					boolean check=false;
				try{	
					// Serial/issuer filter in the form "serial~issuer"; it is always empty here
					String filterKeyStr="";
					if(!filterKeyStr.equals("")){
						 String []filterKey=filterKeyStr.split("~");
						 serialnoFilterStr=filterKey[0];
						 issuerFilterStr=filterKey[1];
						
					}
					
					// With both filter strings empty, check becomes true and no alias is skipped
					// here.
					if(serialnoFilterStr.isEmpty() || issuerFilterStr.isEmpty() || ((serialnoFilterStr.trim().equalsIgnoreCase(hexVal)) && (issuerFilterStr.trim().equalsIgnoreCase(issuerName))))
							{
										check= true;
							}
					if(tmpCertificate == null || !check)
					{
						continue;
					}
				}
				catch(Exception e){
					System.out.println(e.getMessage());
				}
						
					List<String> rowData = new ArrayList<String>();

					rowData.add(subjectName);
					rowData.add(issuerName);
					// The row shows the full decimal serial, while the filter above compares the
					// hexadecimal form of its low 64 bits.
					rowData.add(tmpCertificate.getSerialNumber().toString());
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
					rowData.add(dateFormat.format(tmpCertificate.getNotAfter()));

					byte[] policyBytes=tmpCertificate.getExtensionValue(X509Extensions.CertificatePolicies.getId());
					String id;
					
					// With the policy extension, the level comes from its OID; without it, the
					// issuer text decides, tested from 3 down to 1 because "Class I" is also
					// contained in "Class II" and "Class III". An issuer "Example Class II CA"
					// fails the first test and matches the second, giving "2", and a name with no
					// class text falls back to "3".
					if (policyBytes != null) {
						ASN1Sequence seq = null;
						try {
							// getExtensionValue returns the DER OCTET STRING wrapper, so the bytes
							// are read once to unwrap it and again to get the policy sequence.
							ASN1InputStream dIn = new ASN1InputStream(new ByteArrayInputStream(policyBytes));
							DEROctetString octetString = (DEROctetString) dIn.readObject();
							dIn = new ASN1InputStream(new ByteArrayInputStream(octetString.getOctets()));
							seq = (ASN1Sequence) dIn.readObject();
							if (seq.size()<=0) 
							{
							    System.out.println("NULL AGAIN");
							}
		
							// Only the first policy entry counts; a final digit other than 1, 2 or
							// 3 leaves classLevel empty.
							PolicyInformation policyInformation = new PolicyInformation((ASN1Sequence)seq.getObjectAt(0));
							 id = policyInformation.getPolicyIdentifier().getId();
							System.out.println("id::"+id);
							// The class level is taken from the last digit of the policy OID
							String idstr=id.substring(id.length() - 1, id.length());
							if(idstr.equals("1")){
								classLevel="1";
							}
							if(idstr.equals("2")){
								classLevel="2";
							}
							if(idstr.equals("3")){
								classLevel="3";
							}	
						} catch (IOException e) {
							e.printStackTrace();
						}
							
							
					}
					else if(issuerName.contains("Class 3") || issuerName.contains("Class III")||issuerFilterStr.contains("Class 3") || issuerFilterStr.contains("Class III"))
		 			{
		 				classLevel="3";
		 			}
					else if(issuerName.contains("Class 2") || issuerName.contains("Class II")||issuerFilterStr.contains("Class 2") || issuerFilterStr.contains("Class II"))
		 			{
		 				classLevel="2";
		 			}
					else if(issuerName.contains("Class 1") || issuerName.contains("Class I")||issuerFilterStr.contains("Class 1") || issuerFilterStr.contains("Class I"))
		 			{
		 				classLevel="1";
		 			}
		 			else{
		 				classLevel="3";
		 			}
						
					try
					{
		 				if (withValidation)
						{
							// An expired or not-yet-valid certificate throws here and is caught
							// below, so the alias is left out with only a console message.
							tmpCertificate.checkValidity(new Date());
						}
						// issuer is tested as a prefix of the issuer's common name, not of the
						// full distinguished name.
						if (issuer != null && !issuerName.startsWith(issuer))
						{
							continue;
						}

						if(type != null && type.equalsIgnoreCase("ENC"))
						{
							// X.509 key usage bits 2 and 3 are keyEncipherment and
							// dataEncipherment; a certificate without the extension (null) is not
							// listed as ENC.
							boolean[] flags=tmpCertificate.getKeyUsage();
							if(flags != null && (flags[2]==true ||flags[3]==true))
							{

								if(!filter.equals("0")){
											if(classLevel.matches(filter))
											{
												aliases.add(tmpAlias);
												tmpModel.addRow(rowData.toArray());
											}}
								else{
								aliases.add(tmpAlias);
								tmpModel.addRow(rowData.toArray());
									}
								}
								
						}
						
						else if (type != null && type.equalsIgnoreCase("DSC"))
						{
							// Bits 0 and 1 are digitalSignature and nonRepudiation.
							boolean[] flags=tmpCertificate.getKeyUsage();
							if(flags != null && ((flags[0]==true) ||(flags[1]==true)))
							{

								if(!filter.equals("0")){
									if(classLevel.matches(filter))
									{
										aliases.add(tmpAlias);
										tmpModel.addRow(rowData.toArray());
									}}
								else{
								aliases.add(tmpAlias);
								tmpModel.addRow(rowData.toArray());
									}
								}

						}
						
						
						else if (type != null && type.equalsIgnoreCase("ALL"))
						{
							// ALL ignores key usage and applies only the class filter.
							if(!filter.equals("0")){
										if(classLevel.matches(filter))
										{
											aliases.add(tmpAlias);
											tmpModel.addRow(rowData.toArray());
										}}
							else{
							aliases.add(tmpAlias);
							tmpModel.addRow(rowData.toArray());
								}
						}
						
					}
					catch (CertificateExpiredException e){
					
						System.out.println("Certificate Expired :: alias is "+tmpAlias);
			        } catch (CertificateNotYetValidException e) {
			        	System.out.println("Certificate is not yet valid :: alias is "+tmpAlias);
			        }
					
				}
			}

		}
		
		TableEntriesBean tableEntriesBean = new TableEntriesBean();
		int rows=tmpModel.getRowCount();    
		
		// Pads the model with blank rows up to six; aliases is not padded, so with two matches
		// rows 2 to 5 are blank and have no alias.
		if(rows < 6){
			for(int i=rows;i<6;i++){
				
				tmpModel.addRow(new String[tmpModel.getColumnCount()]);
			}
		}
		tableEntriesBean.setTableModel(tmpModel);
		tableEntriesBean.setAliases(aliases);
		
		return tableEntriesBean;
	}

}
