/*
 * Shows the shared basket as a list with its total, lets the user delete a line, and sends the
 * order. Tapping validate on a non-empty basket starts SettingsActivity for a result.
 * onActivityResult sets success on RESULT_OK, and onPostResume, which runs after it, reloads the
 * stored preferences and, when success is set, starts a background task that posts the order as
 * form fields. After a successful post the task clears the stored name and address, empties the
 * basket and closes the screen; after a failure it only reports the error. Two helpers build an
 * SMTP mail session and a message with an optional file attachment.
 */
package com.renvaza.hydrasysteme_sav.panier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renvaza.hydrasysteme_sav.MainActivity;
import com.renvaza.hydrasysteme_sav.R;
import com.renvaza.hydrasysteme_sav.globals.Panier;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PanierActivity extends Activity{

	/**
	 * Sum of all line totals, computed once in onCreate. It is used for the displayed total, the
	 * "amount" field and the signature text.
	 */
	private float total;
	private Button validerPanier;
	private Button retourPanier;
	private TextView totalPanier;
	private TextView promotionPanier;
	private ListView listPanier;
	
	/**
	 * These fields are filled from preferences in onPostResume. The request takes the address from
	 * here and reads its other values straight from the preferences.
	 */
	private String adresse;
	private String mail;
	private String user;
	private String refClient;
	private String numCouv;
	private String numTel;
	
	private String mode;
	
	private File filePanier;
	
	/**
	 * Lets onActivityResult recognise the result coming back from the settings screen.
	 */
	private int REQUEST_CODE = 2458;
	/**
	 * Set by onActivityResult and used once by onPostResume, which clears it before sending.
	 */
	private boolean success = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_panier);
		
		listPanier = (ListView)findViewById(R.id.list_panier);
		retourPanier = (Button)findViewById(R.id.bouton_retour_panier);
		validerPanier = (Button)findViewById(R.id.bouton_valider_panier);
		totalPanier = (TextView)findViewById(R.id.total_panier);
		promotionPanier = (TextView)findViewById(R.id.promotion_text);
		
		if(MainActivity.selectedLanguage.equals("FR"))
		{
			setTitle("Votre panier");
		}
		else
		{
			setTitle("Your basket");
			retourPanier.setText(R.string.fleche_retour_en);
			validerPanier.setText(R.string.activity_panier_valider_panier_en);
		}
		
		final Panier cart = Panier.getInstance();
		
		// Sums the stored line totals. For lines of 12.5 and 7.25 the total is 19.75, and the
		// "0.00" pattern below always prints two decimals, so 19.5 shows as 19.50.
		total = 0;
		for(int i = 0 ; i < cart.nbItem() ; i++)
		{
			total += cart.getTotal(i);
		}
		
		if(MainActivity.selectedLanguage.equals("FR"))
		{
			totalPanier.setText(getString(R.string.activity_panier_total_panier) + " " + new DecimalFormat("0.00").format(total) + " €");
			promotionPanier.setText(R.string.activity_panier_promotion_notification);
		}
		else
		{
			totalPanier.setText(getString(R.string.activity_panier_total_panier_en) + " " + new DecimalFormat("0.00").format(total) + " €");
			promotionPanier.setText(R.string.activity_panier_promotion_notification_en);
		}
		
		retourPanier.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0)
			{
				finish();
			}
		});
		
		validerPanier.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0)
			{
				// An empty basket only shows an error dialog; the settings screen is never opened,
				// so no send can start.
				if(cart.nbItem() == 0)
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PanierActivity.this);
					
					if(MainActivity.selectedLanguage.equals("FR"))
					{
						alertDialogBuilder.setTitle("Envoi impossible");
						alertDialogBuilder.setMessage("Vous ne pouvez pas envoyer une commande sans article. " +
								"Remplissez votre panier avec au moins un article puis réessayez")
												.setCancelable(false)
												.setIcon(R.drawable.notify_error)
												.setNegativeButton("OK",new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int id) {
														dialog.dismiss();
													}
												});
					}
					else
					{
						alertDialogBuilder.setTitle("Invalid request");
						alertDialogBuilder.setMessage("You cannot send an empty order. " +
								"Please fill your basket with at least one item then try again.")
												.setCancelable(false)
												.setIcon(R.drawable.notify_error)
												.setNegativeButton("OK",new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int id) {
														dialog.dismiss();
													}
												});
					}
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
				else
				{
					// The order is not sent here. The result arrives in onActivityResult, and the
					// send starts in onPostResume.
					Intent intent = new Intent(PanierActivity.this, SettingsActivity.class);
					startActivityForResult(intent, REQUEST_CODE);
					
				}
			}
		});
		
		// Builds one map per basket line for SimpleAdapter. "quantite" is left blank because the
		// quantity already appears in the "prix" text, for example "3 x 2.5 €".
		List<HashMap<String, String>> liste = new ArrayList<HashMap<String,String>>();
		
		HashMap<String, String> elementHashMap;
		
		int nb = cart.nbItem();
		for(int i = 0 ; i < nb ; i++)
		{
			elementHashMap = new HashMap<String, String>();
			elementHashMap.put("modele", cart.getArticle(i));
			elementHashMap.put("modele_en", cart.getArticle_en(i));
			elementHashMap.put("code", cart.getCode(i));
			elementHashMap.put("prix", cart.getQuantite(i) + " x " + cart.getPrix(i) + " €");
			elementHashMap.put("quantite", "");
			// Rounds to cents: 7.456 becomes round(745.6) = 746, then 7.46.
			elementHashMap.put("total", ((float)(Math.round(cart.getTotal(i)*100)/100.0)) + " €");
			liste.add(elementHashMap);
		}
		
		// Creation d'un SimpleAdapter qui va initialiser les valeurs de la liste
		ListAdapter adapter;
		
		// The two adapters differ only in the label key, "modele" or "modele_en"; the other four
		// keys map to the same views.
		if(MainActivity.selectedLanguage.equals("FR"))
		{
			adapter = new SimpleAdapter(this, liste, R.layout.list_panier,
				new String[] { "modele", "code", "prix", "quantite", "total" },
				new int[] {R.id.list_panier_text, R.id.list_panier_code, R.id.list_panier_prix, R.id.list_panier_nbcommandees, R.id.list_panier_total});
			
			
		}
		else
		{
			adapter = new SimpleAdapter(this, liste, R.layout.list_panier,
					new String[] { "modele_en", "code", "prix", "quantite", "total" },
					new int[] {R.id.list_panier_text, R.id.list_panier_code, R.id.list_panier_prix, R.id.list_panier_nbcommandees, R.id.list_panier_total});
		}
		
		listPanier.setAdapter(adapter);
		
		listPanier.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// position matches the basket index because the list was built in basket order.
			public void onItemClick(AdapterView<?> parent, View vue, final int position, long id)
			{
				final Panier panier = Panier.getInstance();
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PanierActivity.this);
				if(MainActivity.selectedLanguage.equals("FR"))
				{
					alertDialogBuilder.setTitle("Supprimer cet article du panier ?");
					alertDialogBuilder.setMessage("Voulez-vous vraiment supprimer cet article :\n" +
												"\tNom : " + "\"" + panier.getArticle(position) + "\"\n" +
												"\tCode : " + "\"" + panier.getCode(position) + "\"\n" +
												"\tQuantite : " + panier.getQuantite(position) + " pièces\n" +
												"\tPrix Unitaire : " + panier.getPrix(position) + " €\n" +
												"pour un total de " + panier.getTotal(position) + " €")
							.setCancelable(false)
							.setIcon(R.drawable.notify_error)
							.setPositiveButton("Supprimer",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									// The list and total are built only in onCreate. Finishing and
									// restarting with the same intent rebuilds both from the
									// updated basket.
									Panier.getInstance().delItem(position);
									dialog.dismiss();
									finish();
									startActivity(getIntent());
								}
							})
							.setNegativeButton("Annuler",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.dismiss();
								}
							});
				}
				else
				{
					alertDialogBuilder.setTitle("Delete this item from your basket ?");
					alertDialogBuilder.setMessage("Do you really want to delete this item :\n" +
												"\tLabel : " + "\"" + panier.getArticle(position) + "\"\n" +
												"\tCode : " + "\"" + panier.getCode(position) + "\"\n" +
												"\tQuantity : " + panier.getQuantite(position) + " pièces\n" +
												"\tUnit price : " + panier.getPrix(position) + " €\n" +
												"for an amount of " + panier.getTotal(position) + " €")
							.setCancelable(false)
							.setIcon(R.drawable.notify_error)
							.setPositiveButton("Delete",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									// Same delete-and-restart step as the French branch.
									Panier.getInstance().delItem(position);
									dialog.dismiss();
									finish();
									startActivity(getIntent());
								}
							})
							.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.dismiss();
								}
							});
				}
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}
	
	/**
	 * Only RESULT_OK for this request code sets the flag. A cancelled settings screen or any other
	 * result leaves it false, so nothing is sent.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				success = true;
			}
		}
	}
	
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		
		// Read again on every resume, so values saved while another screen was open are current
		// before the send decision.
		SharedPreferences s = getApplicationContext().getSharedPreferences("HS_prefs", MODE_PRIVATE);
		
		user = s.getString("user", "");
		adresse = s.getString("prefAdresse", "");
		mail = s.getString("prefMail", "");
		mode = s.getString("prefTransport", "NORMAL");
		refClient = s.getString("prefRefClient", "");
		numCouv = s.getString("prefNumCouv", "");
		numTel = s.getString("prefNumTel", "");
		
		if(success)
		{
			// Cleared before the task starts, so a later resume, such as returning from another
			// screen, does not send the order a second time.
			success = false;
			class EnvoyerCommande extends AsyncTask<Void, Void, Void>
			{
				private ProgressDialog prog;
				
				protected void onPreExecute()
				{
					// Locks the current orientation so a rotation does not recreate the activity
					// while the progress dialog is shown. onPostExecute and onCancelled unlock it.
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					
					if(MainActivity.selectedLanguage.equals("FR"))
					{
						prog = ProgressDialog.show(PanierActivity.this, "Envoi de votre commande", "Veuillez patienter...");
					}
					else
					{
						prog = ProgressDialog.show(PanierActivity.this, "Sending the order", "Please wait...");
					}
				}
				
				/**
				 * Runs off the UI thread. It builds the form fields, posts them, and on success
				 * clears the stored name and address.
				 */
				protected Void doInBackground(Void... arg0) 
				{
					SharedPreferences s = getApplicationContext().getSharedPreferences("HS_prefs", MODE_PRIVATE);
					
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					
					param.add(new BasicNameValuePair("user", s.getString("user", "")));
					param.add(new BasicNameValuePair("amount", "" + total));
					param.add(new BasicNameValuePair("mail", s.getString("prefMail", "")));
					param.add(new BasicNameValuePair("firstName", s.getString("prefPrenom", "")));
					param.add(new BasicNameValuePair("lastName", s.getString("prefNom", "")));
					param.add(new BasicNameValuePair("address", adresse));
					param.add(new BasicNameValuePair("postalCode", s.getString("prefCodePostal", "")));
					param.add(new BasicNameValuePair("city", s.getString("prefVille", "")));
					param.add(new BasicNameValuePair("country", s.getString("prefPays", "")));
					param.add(new BasicNameValuePair("clientRef", s.getString("prefRefClient", "")));
					param.add(new BasicNameValuePair("coverRef", s.getString("prefNumCouv", "")));
					param.add(new BasicNameValuePair("phone", s.getString("prefNumTel", "")));
					param.add(new BasicNameValuePair("nbLines", "" + Panier.getInstance().nbItem()));
					// Any transport value other than "NORMAL" is sent as "1".
					param.add(new BasicNameValuePair("transport", s.getString("prefTransport", "NORMAL").equals("NORMAL") ? "0" : "1"));
					
					// Line fields are numbered from 1 (code1, price1, nb1, and so on), and
					// productsNumber adds up the quantities: lines of 2 and 3 pieces give nbLines
					// 2 and productsNumber 5.
					int products_number = 0;
					for(int i = 0 ; i < Panier.getInstance().nbItem() ; i++)
					{
						param.add(new BasicNameValuePair("code" + (i+1), Panier.getInstance().getCode(i)));
						param.add(new BasicNameValuePair("price" + (i+1), "" + Panier.getInstance().getPrix(i)));
						param.add(new BasicNameValuePair("nb" + (i+1), "" + Panier.getInstance().getQuantite(i)));
						products_number += Panier.getInstance().getQuantite(i);
					}
					param.add(new BasicNameValuePair("productsNumber", products_number + ""));
					
					param.add(new BasicNameValuePair("app", "1"));
					param.add(new BasicNameValuePair("lang", MainActivity.selectedLanguage));
					
					
					// Request signature: MD5 of the private key followed by the amount
					String privateKey = "YOUR_PRIVATE_KEY";
					MessageDigest md = null;
					try {
						md = MessageDigest.getInstance("MD5");
					} catch (NoSuchAlgorithmException e1) {
						e1.printStackTrace();
					}
					// Both this text and the "amount" field append total with the same
					// float-to-string conversion, so the signed value has the same digits as the
					// value sent.
					String text = privateKey + total;
					
					md.update(text.getBytes());
					byte byteData[] = md.digest();
					 
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < byteData.length; i++) 
					{
						// Adding 0x100 and dropping the first character pads each byte to two hex
						// digits: 0x0A gives 266, which is "10a" in hex, and that becomes "0a".
						sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
					}
					
					Log.i("MD5 HASH", sb.toString());
					 
					param.add(new BasicNameValuePair("key", sb.toString()));
					
					DefaultHttpClient httpClient = new DefaultHttpClient();
					final HttpPost httpPost = new HttpPost("http://www.company.example/sav/database/script_send_order_db.php");
					
					try
					{
						httpPost.setEntity(new UrlEncodedFormEntity(param));
					} 
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					// A status of 300 or above, or a protocol or I/O error, cancels the task.
					// cancel(false) only marks the task, so the code still reaches the shutdown
					// and the isCancelled check below.
					try
					{
						// an order the server does not take is kept, and the user is told in onCancelled
						if(httpClient.execute(httpPost).getStatusLine().getStatusCode() >= 300)
							cancel(false);
					} 
					catch (ClientProtocolException e)
					{
						e.printStackTrace();
						cancel(false);
					} 
					catch (IOException e)
					{
						e.printStackTrace();
						cancel(false);
					}
					// Shuts down the connection manager before the cancelled check, so it happens
					// on both the success and the failure path.
					httpClient.getConnectionManager().shutdown();
					if(isCancelled())
						return null;
					
					// Runs only after a successful post. It clears the name and address fields,
					// while the mail, phone, client and cover references stay stored.
					SharedPreferences.Editor editor = s.edit();
					
					editor.putString("prefNom", "");
					editor.putString("prefPrenom", "");
					editor.putString("prefAdresse", "");
					editor.putString("prefCodePostal", "");
					editor.putString("prefVille", "");
					editor.putString("prefPays", "");
					
					// commit writes synchronously, which is acceptable here because this runs on
					// the background thread.
					editor.commit();
					
					return null;
				}
				
				/**
				 * Called only when the task was not cancelled, so the basket is emptied only after
				 * the server accepted the order.
				 */
				protected void onPostExecute(Void res)
				{
					Panier.getInstance().viderPanier();
					
					if(MainActivity.selectedLanguage.equals("FR"))
					{
						Toast.makeText(PanierActivity.this, "Votre commande a bien été envoyée", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(PanierActivity.this, "Your order has been successfully send", Toast.LENGTH_SHORT).show();
					}
					
					prog.dismiss();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					finish();
				}
				
				/**
				 * Replaces onPostExecute for a failed send. The basket and the stored address are
				 * left untouched so the user can try again.
				 */
				protected void onCancelled()
				{
					if(MainActivity.selectedLanguage.equals("FR"))
					{
						Toast.makeText(PanierActivity.this, "L'envoi de votre commande a échoué. Veuillez réessayer.", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(PanierActivity.this, "Your order could not be sent. Please try again.", Toast.LENGTH_SHORT).show();
					}
					
					prog.dismiss();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}
			
			EnvoyerCommande e = new EnvoyerCommande();
			e.execute();
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
	
	/**
	 * Creates the SMTP mail session, using GMail.
	 */
	private Session createSessionObject() 
	{
		// Sets up STARTTLS on port 587 with authentication. The Authenticator supplies the account
		// credentials when the session asks for them.
		Properties properties = new Properties();
		properties.put("mail.smtp.auth", "true");
		properties.put("mail.smtp.starttls.enable", "true");
		properties.put("mail.smtp.host", "smtp.gmail.com");
		properties.put("mail.smtp.port", "587");
		return Session.getInstance(properties,new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
				return new PasswordAuthentication("orders@company.example", "YOUR_PASSWORD");
			}
		});
	}
	
	/**
	 * Creates the message to send from the recipient address, the subject and the message body,
	 * optionally attaching the basket file.
	 */
	private Message createMessage(String email, String subject, String messageBody, Session session, boolean addAttachment) throws MessagingException, UnsupportedEncodingException 
	{
		Message message = new MimeMessage(session);
		message.setFrom(new InternetAddress("orders@company.example"));
		message.addRecipient(Message.RecipientType.TO, new InternetAddress(email));
		
		// The data source wraps filePanier even when no attachment is requested; only the branch
		// below adds it to the message.
		DataSource source = new FileDataSource(filePanier);
		
		Multipart multipart = new MimeMultipart();
		// The body text is always the first part. The file part comes second and is named after
		// the file.
		MimeBodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setText(messageBody);
		multipart.addBodyPart(messageBodyPart);
		if(addAttachment)
		{
			MimeBodyPart attachmentBodyPart = new MimeBodyPart();
			attachmentBodyPart.setDataHandler(new DataHandler(source));
			attachmentBodyPart.setFileName(filePanier.getName());
			multipart.addBodyPart(attachmentBodyPart);	
		}
		
		message.setContent(multipart);
		message.setSubject(subject);
		return message;
	}

	/**
	 * AsyncTask which sends an email in the background.
	 */
	private class SendMailTask extends AsyncTask<Message, Void, Void> 
	{
		/**
		 * Sends only the first message given. A MessagingException is printed and the task ends
		 * normally, so the caller cannot tell a sent message from a failed one.
		 */
		protected Void doInBackground(Message... messages)
		{
			try 
			{
				Transport.send(messages[0]);
			} 
			catch (MessagingException e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}
}
