/*
 * Drives the main screen: two action-bar tabs, one browsing a parts catalogue (domain, then part,
 * then model, then an order into the shared cart) and one browsing assembly help (cover model,
 * then step, then step details with image, video or PDF). Both trees come from XML files whose
 * paths arrive as intent extras; they are parsed once in onCreate and then deleted. The depth of
 * each tab lives in the Globals singleton as chosen names, where an empty string means nothing is
 * chosen. loadContentTab, onBackPressed and the item click listeners read and update those names
 * to decide which list to rebuild, while the display language is a static field kept in the
 * HS_prefs preferences.
 */
package com.renvaza.hydrasysteme_sav;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renvaza.hydrasysteme_sav.connexion.ConnexionActivity;
import com.renvaza.hydrasysteme_sav.globals.Globals;
import com.renvaza.hydrasysteme_sav.globals.Panier;
import com.renvaza.hydrasysteme_sav.globals.Specials;
import com.renvaza.hydrasysteme_sav.panier.PanierActivity;
import com.renvaza.hydrasysteme_sav.utils.PlayerViewDemoActivity;
import com.renvaza.hydrasysteme_sav.utils.RetrieveImages;
import com.renvaza.hydrasysteme_sav.utils.RetrieveVideoRTSP;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MainActivity extends SherlockActivity implements ActionBar.TabListener {

	/**
	 * Parsed help tree, searched by the remplissageTabAide methods for modele and etape elements.
	 * It stays null if parsing failed, which makes onCreate finish the activity.
	 */
	private Document documentAide;
	/**
	 * Parsed catalogue tree read by the remplissageTabCatalogue methods. The filters walk parent
	 * nodes by position, so they expect domaine > piece > modele and domaine > piece > image
	 * nesting.
	 */
	private Document documentCatalogue;
	
	/**
	 * File paths taken from the intent extras in xmlReader; the files are deleted right after
	 * parsing.
	 */
	private String aidePath = "";
	private String cataloguePath = "";

	private TextView textExplications;
	private ListView listContent;
	/**
	 * One shared button whose label and click action change with the screen: the piece picture on
	 * the catalogue model list, and the step picture or PDF on the step details.
	 */
	private Button image;
	/**
	 * Clickable back strip shown on levels below the top one; createBackEvent makes a tap act like
	 * the back key.
	 */
	private LinearLayout layoutRetour;
	private TextView textRetour;
	
	/**
	 * Image source of the selected catalogue piece, reset and refilled each time the model list is
	 * built; it stays null when no image element matches.
	 */
	private String imagePiece;
	/**
	 * imageEtape, videoEtape and pdfPath describe the help step on screen:
	 * remplissageTabAideDetailsEtape resets and refills them, and the click listeners read them
	 * later.
	 */
	private String imageEtape;
	private String videoEtape;
	private String pdfPath;
	
	/**
	 * Holds "FR" or "EN". Every text choice tests equals("FR") and treats anything else as
	 * English. It is static and is loaded from the prefLanguage preference in onCreate.
	 */
	public static String selectedLanguage = "FR";
	
	/**
	 * Wall-clock time of the last onPause, in milliseconds. It stays zero until the first pause,
	 * so the first onResume skips the inactivity check.
	 */
	private long timePaused = 0;
	
	/**
	 * Skips the onTabSelected call that happens while onCreate adds the first tab, which is before
	 * the XML documents are parsed.
	 */
	private boolean activityJustStarted = true;
	
	/**
	 * Static handle set to this activity just before an image task runs or a video row is clicked.
	 */
	public static Context context; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		textExplications = (TextView) findViewById(R.id.text_explications);
		listContent = (ListView) findViewById(R.id.list_view_content);
		image = (Button) findViewById(R.id.image);
		layoutRetour = (LinearLayout) findViewById(R.id.linear_layout_retour);
		textRetour = (TextView) findViewById (R.id.text_retour);
		
		// The tabs must exist before doFrenchTranslation or doEnglishTranslation run, because
		// those relabel tabs 0 and 1 through getTabAt.
		ActionBar ac = getSupportActionBar();

		ac.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.Tab tabCatalogue = ac.newTab();
		tabCatalogue.setText(R.string.activity_main_onglet_catalogue);
		tabCatalogue.setTabListener(this);
		// Adding the first tab selects it and calls onTabSelected; activityJustStarted keeps that
		// call from building a list before xmlReader has run.
		ac.addTab(tabCatalogue);

		ActionBar.Tab tabAide = ac.newTab();
		tabAide.setText(R.string.activity_main_onglet_aide);
		tabAide.setTabListener(this);
		ac.addTab(tabAide);
		
		// The title goes through Html.fromHtml with a <small> tag so it is drawn smaller in the
		// action bar.
		ac.setTitle(Html.fromHtml("<small>"+getString(R.string.app_name)+"</small>"));
		ac.setHomeButtonEnabled(true);

		
		// The app's preferences share the private file HS_prefs: prefLanguage, prefWelcomeDialog,
		// prefAlert and the logged-in user.
		SharedPreferences sp = getApplicationContext().getSharedPreferences("HS_prefs", Context.MODE_PRIVATE);
		
		// With no saved preference the language falls back to "FR".
		String defaultLanguage = sp.getString("prefLanguage", "FR");
		selectedLanguage = defaultLanguage;
		
		// The logo shows the flag of the other language, because tapping it (android.R.id.home in
		// onMenuItemSelected) switches to that language. Example: saved "FR" gives the UK flag and
		// French labels.
		if (selectedLanguage.equals("FR")){
			ac.setLogo(R.drawable.uk_flag);
			doFrenchTranslation();
		}else{
			ac.setLogo(R.drawable.french_flag);
			doEnglishTranslation();
		}
		
		
		createBackEvent();
		
		// Parsing must finish before any list is built. Both documents are required, so if either
		// fails a toast is shown and the activity closes; the early return stops the list and
		// dialog code from touching null documents.
		xmlReader();
		if (documentCatalogue == null || documentAide == null) {
			if (selectedLanguage.equals("FR"))
				Toast.makeText(this, "Problème lors de l'ouverture de l'application. Veuillez réessayer.", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, "An error occured during the launching of the app. Please try again.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// The first screen is always the catalogue domain list. The Globals selections are not
		// cleared here.
		remplissageTabCatalogueDomaines();

		// The welcome dialog is created last so it sits on top of the filled list. It only appears
		// while prefWelcomeDialog is still true.
		createWelcomeDialog();
	}
	
	/**
	 * Shows a usage notice with a checkbox while prefAlert is true. Ticking the box before
	 * pressing OK stores prefAlert=false, so the notice is not shown again. The dialog cannot be
	 * cancelled, so OK is the only way out.
	 */
	private void createDialogAlert() {
		
		SharedPreferences sp = getApplicationContext().getSharedPreferences("HS_prefs", Context.MODE_PRIVATE);
		
		boolean showDialog = sp.getBoolean("prefAlert", true);
		if (showDialog){
		
			View checkBoxView = View.inflate(this, R.layout.checkbox, null);
		
			final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
			TextView text = (TextView) checkBoxView.findViewById(R.id.textView1);
		
			// The label is a separate view, so tapping it toggles the checkbox by hand.
			text.setOnClickListener(new View.OnClickListener(){	
				@Override
				public void onClick(View arg0) {
					if (checkBox.isChecked())checkBox.setChecked(false);
					else checkBox.setChecked(true);
				}
							
			});
		
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Diffusion des informations");
			builder.setMessage("Afin d'améliorer constamment l'application,"+
					" nous récoltons des informations anonymes sur l'utilisation des services de cette application."
					).setView(checkBoxView)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (checkBox.isChecked()){
								SharedPreferences sp = getApplicationContext().getSharedPreferences("HS_prefs",Context.MODE_PRIVATE);
								SharedPreferences.Editor ed = sp.edit();
								ed.putBoolean("prefAlert", false);
								ed.commit();	
							}

							dialog.dismiss();

						}
					});

			builder.show();
		}	
	}	

	/**
	 * On first launch, asks the user to choose a language. Each button stores
	 * prefWelcomeDialog=false and the chosen prefLanguage, applies the translation and rebuilds
	 * the list on screen. It then chains a confirmation dialog and a welcome dialog, and each one
	 * opens only when the OK of the one before it is pressed.
	 */
	private void createWelcomeDialog() {
		
		SharedPreferences sp = getApplicationContext().getSharedPreferences("HS_prefs", Context.MODE_PRIVATE);
		boolean showWelcome = sp.getBoolean("prefWelcomeDialog", true);
		if (showWelcome){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Choix de la langue / Choose your language");
			builder.setMessage("Veuillez choisir la langue d'affichage de l'application.\n\n" +
					"Please select the language you want to use.")
					.setCancelable(false)
					.setPositiveButton("Français", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SharedPreferences sp = getApplicationContext().getSharedPreferences("HS_prefs", Context.MODE_PRIVATE);
							SharedPreferences.Editor ed = sp.edit();
							ed.putBoolean("prefWelcomeDialog", false);
							ed.commit();
							
							// Set before doFrenchTranslation and loadContentTab, because both read
							// selectedLanguage to pick their strings.
							selectedLanguage = "FR";
							
							doFrenchTranslation();
							// Rebuilds whichever list is on screen so its labels match the choice
							// just made.
							loadContentTab();
								
							new AlertDialog.Builder(MainActivity.this)
							.setTitle("Français selectionné")
							.setMessage("Le français est désormais selectionné en tant que langage par défaut. " +
									"Vous pouvez changer la langue utltérieurement en cliquant sur le drapeau " +
									"s'affichant dans le coin supérieur gauche de l'écran principal.")
									.setIcon(R.drawable.french_flag)
									.setCancelable(false)
									.setPositiveButton("OK", new DialogInterface.OnClickListener(){

										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
											
											new AlertDialog.Builder(MainActivity.this)
											.setTitle("Bienvenue dans l'application\nHydra Systeme SAV")
											.setMessage("Cette application est découpée en deux parties. "+
													"La partie \"CATALOGUE\" vous permettra de consulter notre catalogue de pièces détachées puis de "+
													"commander des pièces directement depuis l'application\n\n"+
													"La seconde partie \"AIDE AU MONTAGE\" est destinée à aider l'installation des couvertures de piscine. "+
													"Elle reprend les notices de montage des différents modèles avec des textes explicatifs, des visuels et des vidéos." )
													.setIcon(R.drawable.logo_hydra) 
													.setCancelable(false)
													.setPositiveButton("OK", new DialogInterface.OnClickListener(){

														@Override
														public void onClick(
																DialogInterface dialog,
																int id) {
															dialog.dismiss();

														}

													})
													.show();
											
											
										}

									})
									.show();
							
							
							// Reuses the editor from above; this second commit stores the language
							// once the follow-up dialog has been shown.
							ed.putString("prefLanguage", "FR");
							ed.commit();
							
							dialog.dismiss();
						}
					})
					
					.setNegativeButton("English", new DialogInterface.OnClickListener() {
						// Same steps as the French button, with English texts, the UK flag icon
						// and prefLanguage "EN".
						public void onClick(DialogInterface arg0, int arg1) {
							
							SharedPreferences sp = getApplicationContext().getSharedPreferences("HS_prefs", Context.MODE_PRIVATE);
							SharedPreferences.Editor ed = sp.edit();
							ed.putBoolean("prefWelcomeDialog", false);
							ed.commit();
							
							selectedLanguage = "EN";
							
							doEnglishTranslation();
							loadContentTab();
							
							new AlertDialog.Builder(MainActivity.this)
							.setTitle("English selected")
							.setMessage("English will be used as your default language. If you want to change it, " +
									"click on the flag at the top left corner of the main screen.")
									.setIcon(R.drawable.uk_flag)
									.setCancelable(false)
									.setPositiveButton("OK", new DialogInterface.OnClickListener(){

										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
											
											new AlertDialog.Builder(MainActivity.this)
											.setTitle("Welcome to\nHydra Systeme ASS")
											.setMessage("This app is divided in 2 parts. "+
													"The \"CATALOG\" part will let you consult our spare parts catalog and "+
													"order parts from it directly within this app\n\n"+
													"The other part is the \"INSTALLATION INSTRUCTIONS\"." +
													" It groups all the information about the installation of the covers in various forms : text instructions, visuals and videos." )
													.setIcon(R.drawable.logo_hydra) 
													.setCancelable(false)
													.setPositiveButton("OK", new DialogInterface.OnClickListener(){

														@Override
														public void onClick(
																DialogInterface dialog,
																int id) {
															dialog.dismiss();

														}

													})
													.show();
											
											
										}

									})
									.show();
							
							ed.putString("prefLanguage", "EN");
							ed.commit();
							
							arg0.dismiss();
						}
					});
			
			builder.show();
			
		}
		
	}
	
	/**
	 * A tap on the back strip sends a synthetic back key down and up to the activity, so
	 * onBackPressed runs exactly as for the hardware key and moves up one level.
	 */
	private void createBackEvent() {
		
		layoutRetour.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {

				KeyEvent eventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				KeyEvent eventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
				
				// Both events are sent: the back action fires on the key up that follows a tracked
				// key down.
				dispatchKeyEvent(eventDown);
				dispatchKeyEvent(eventUp);
				
			}
			
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main,menu);
		return true;
	}

	/**
	 * Shows the cart item only when a user is stored in preferences, and switches the login icon
	 * between locked and unlocked. The stored value "null", which is also the default here, means
	 * logged out. Returns false, so the menu is not shown, if either item is missing from the
	 * inflated menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		boolean result = true;

		super.onPrepareOptionsMenu(menu);
		 
		MenuItem cart = menu.findItem(R.id.menu_button_3);
		MenuItem conn = menu.findItem(R.id.menu_button_1);
		
		if(cart != null && conn != null) 
		{
			conn.setVisible(true);
			
			SharedPreferences sp = getApplicationContext().getSharedPreferences("HS_prefs", Context.MODE_PRIVATE);
			String user = sp.getString("user", "null");
			
			if (!user.equals("null")){
				cart.setVisible(true);
				conn.setIcon(R.drawable.login_icon_unlock);
			}else{
				cart.setVisible(false);
				conn.setIcon(R.drawable.login_icon_red_vers);
			}
		}
		else 
		{
			result = false;
		}

		return result;
	}

	@Override
	protected void onPause(){
		super.onPause();		
		timePaused = System.currentTimeMillis();		
	}	
	
	/**
	 * invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the cart and login icons
	 * follow a login or logout done in another activity. The method then enforces the inactivity
	 * limit.
	 */
	@Override
	public void onResume(){

		super.onResume();

		invalidateOptionsMenu();

		// 8 heures d'inactivité au maximum
		long limit = 28800000;
		Log.i("Secure Time", "Limit : "+limit+" Time : "+(System.currentTimeMillis()-timePaused));
		
		// timePaused != 0 skips the check before the first pause. The dialog cannot be cancelled,
		// and its OK empties the shared cart and finishes the activity.
		if (timePaused != 0 && System.currentTimeMillis()-timePaused > limit){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if(selectedLanguage.equals("FR")){
				builder.setTitle("Hydra Système SAV");
				builder.setMessage("Nous sommes désolé mais vous êtes resté trop longtemps inactif. "+
						"Nous devons fermer l'application pour des raisons de sécurité. Veuillez réouvrir l'application pour profiter à nouveau de ses services.");
			}else{
				builder.setTitle("Hydra Système ASS");
				builder.setMessage("Sorry but you have been inactive for too long. We must close the app for security issues."+
						"Please reopen the app to reuse its services.");
			}
			builder.setIcon(R.drawable.logo_hydra);
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					dialog.dismiss();

					Panier p = Panier.getInstance();
					p.viderPanier();
					MainActivity.this.finish();
				}
			});
			builder.show();
		}

		
	}

	/**
	 * A tab switch rebuilds the list for the newly selected tab at the depth saved in Globals. The
	 * very first call, made while onCreate adds the tabs, is skipped.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		
		if (!activityJustStarted)loadContentTab();

		activityJustStarted = false;
	}

	/**
	 * Hides the back strip and the image button, then rebuilds the list that matches the selected
	 * tab and the deepest level set in Globals. Example on tab 0: domain set and piece "" gives
	 * the part list of that domain; both set gives the model list. Each remplissage method shows
	 * again the widgets it needs.
	 */
	private void loadContentTab() {
		
		unloadResources();

		// Tab 0 is the catalogue and any other position is help, matching the order in which
		// onCreate added the tabs.
		ActionBar.Tab tab = getSupportActionBar().getSelectedTab();

		if (tab.getPosition() == 0){//CATALOGUE
			if (Globals.getInstance().getDomaineChoisi().equals("")){//DOMAINES
				remplissageTabCatalogueDomaines();
			}else{
				if (Globals.getInstance().getPieceChoisie().equals("")){//PIECES
					remplissageTabCataloguePieces();
				}else{//MODELES
					remplissageTabCatalogueModeles();
				}
			}
		}
		
		else{//AIDE AU MONTAGE
			if(Globals.getInstance().getModeleChoisi().equals("")){//MODELES COUV.
				remplissageTabAideModeles();
			}else{
				if(Globals.getInstance().getEtapeChoisie().equals("")){//ETAPES
					remplissageTabAideEtapes();
				}else{//DETAILS ETAPES
					remplissageTabAideDetailsEtape();
				}
			}
		}

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	/**
	 * Tapping the current tab again returns it to its top level by clearing both of that tab's
	 * selections in Globals.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

		if (tab.getPosition() == 0){//CATALOGUE
			unloadResources();
			Globals.getInstance().setDomaineChoisi("");
			Globals.getInstance().setPieceChoisie("");
			remplissageTabCatalogueDomaines();
		}else{//AIDE
			unloadResources();
			Globals.getInstance().setModeleChoisi("");
			Globals.getInstance().setEtapeChoisie("");
			remplissageTabAideModeles();
		}
		
		
	}

	/**
	 * Home (the flag logo) toggles between FR and EN, relabels the interface, rebuilds the current
	 * list and saves the choice. The other two items open the cart and the login activities.
	 * Always returns true, even for ids not handled here.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		int itemId = item.getItemId();

		switch (itemId)
		{
		case android.R.id.home:
		{
		

			// The logo changes to the flag of the language the next tap would select.
			if (selectedLanguage.equals("FR")){
				getSupportActionBar().setLogo(R.drawable.french_flag);
				selectedLanguage="EN";
				
				doEnglishTranslation();
				loadContentTab();
				
				
			}else{
				getSupportActionBar().setLogo(R.drawable.uk_flag);
				selectedLanguage="FR";
				
				doFrenchTranslation();
				loadContentTab();
				
			
			}
			
			// Saved with commit so the next launch starts in this language.
			SharedPreferences sp = getApplicationContext().getSharedPreferences("HS_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();

			ed.putString("prefLanguage", selectedLanguage);

			ed.commit();
			
			break;
		}
		case R.id.menu_button_3://PANIER
		{

			Intent intent = new Intent(this,PanierActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.menu_button_1:
		{

			Intent intent = new Intent(this,ConnexionActivity.class);
			startActivity(intent);
			break;
		}
		}
		
		return true;
	}

	
	/**
	 * Relabels only the widgets that exist for the whole life of the activity: the title, both
	 * tabs, the back strip and the image button. The list itself is relabelled by loadContentTab,
	 * which the callers run afterwards.
	 */
	private void doFrenchTranslation() {

		getSupportActionBar().setTitle(Html.fromHtml("<small>"+getString(R.string.app_name)+"</small>"));
		getSupportActionBar().getTabAt(0).setText(R.string.activity_main_onglet_catalogue);
		getSupportActionBar().getTabAt(1).setText(R.string.activity_main_onglet_aide);
		textRetour.setText(R.string.fleche_retour);
		image.setText(R.string.bouton_image);
			
	}
	
	private void doEnglishTranslation() {

		getSupportActionBar().setTitle(Html.fromHtml("<small>"+getString(R.string.app_name_en)+"</small>"));
		getSupportActionBar().getTabAt(0).setText(R.string.activity_main_onglet_catalogue_en);
		getSupportActionBar().getTabAt(1).setText(R.string.activity_main_onglet_aide_en);
		textRetour.setText(R.string.fleche_retour_en);
		image.setText(R.string.bouton_image_en);
		
	}

	/**
	 * Parses the two XML files named by the aidePath and cataloguePath intent extras into the
	 * document fields. Each file is deleted in a finally block, so it is removed whether parsing
	 * worked or not. On a parse or I/O error the matching field stays null, and onCreate then
	 * closes the activity.
	 */
	public void xmlReader() {

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}

		// On lit les fichiers XML
		aidePath = this.getIntent().getExtras().getString("aidePath");
		cataloguePath = this.getIntent().getExtras().getString("cataloguePath");

		try {
			documentAide = documentBuilder.parse(new File(aidePath));
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			new File(aidePath).delete();
		}

		try {
			documentCatalogue = documentBuilder.parse(new File(cataloguePath));
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			new File(cataloguePath).delete();
		}

	}

	/**
	 * Clears the list by giving it an adapter over an empty list, using the domain row layout.
	 */
	public void viderContent() {

		// Fonction réinitialisant le contenu qui est affiché à l'écran
		ArrayList<HashMap<String, String>> liste = new ArrayList<HashMap<String, String>>();
		SimpleAdapter adapter = new SimpleAdapter(
				this, liste, R.layout.list_domaines, 
				new String[]{"domaine"}, 
				new int[]{R.id.list_domaines_text});
		listContent.setAdapter(adapter);

	}

	/**
	 * Top catalogue level: lists every domaine element in document order, without sorting. Each
	 * row keeps both the French and the English name, and the adapter shows the one for the
	 * current language.
	 */
	public void remplissageTabCatalogueDomaines(){

		// The back strip is hidden because this is the top level of the catalogue tab.
		layoutRetour.setVisibility(View.GONE);
		textExplications.setVisibility(View.VISIBLE);

		if(selectedLanguage.equals("FR"))textExplications.setText(R.string.activity_main_explications_choix_domaine);
		else textExplications.setText(R.string.activity_main_explications_choix_domaine_en);

		NodeList nodlist = documentCatalogue.getElementsByTagName("domaine");

		final List<HashMap<String, String>> liste = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < nodlist.getLength(); i++){

			Element element = (Element) nodlist.item(i);

			HashMap<String, String> elementHashMap = new HashMap<String, String>();

			elementHashMap.put("domaine", element.getAttribute("name"));
			elementHashMap.put("domaine_en", element.getAttribute("name_en"));

			liste.add(elementHashMap);

		}

		ListAdapter adapter;

		if (selectedLanguage.equals("FR"))adapter = new SimpleAdapter(this, liste, R.layout.list_domaines, new String[]{"domaine"},	new int[]{R.id.list_domaines_text});
		else adapter = new SimpleAdapter(this, liste, R.layout.list_domaines, new String[]{"domaine_en"},	new int[]{R.id.list_domaines_text});
		listContent.setAdapter(adapter);

		listContent.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Stores the French name whatever the display language, because the lower levels
				// compare it with the name attribute of the parent domaine.
				Globals.getInstance().setDomaineChoisi(liste.get(position).get("domaine"));
				remplissageTabCataloguePieces();

			}
		});		

	}

	/**
	 * Third catalogue level: collects the modele elements whose parent piece and grandparent
	 * domaine names equal the selections in Globals, sorted by the name on screen. Clicking a
	 * model starts the order flow, and the image button shows the picture of the selected piece.
	 */
	public void remplissageTabCatalogueModeles() {

		layoutRetour.setVisibility(View.VISIBLE);
		textExplications.setVisibility(View.VISIBLE);
		image.setVisibility(View.VISIBLE);

		if(selectedLanguage.equals("FR")){
			textExplications.setText(R.string.activity_main_explications_choix_modele);
			image.setText(R.string.bouton_image);
		}else{
			textExplications.setText(R.string.activity_main_explications_choix_modele_en);
			image.setText(R.string.bouton_image_en);
		}
		NodeList nodlist = documentCatalogue.getElementsByTagName("modele");

		final List<HashMap<String, String>> liste = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < nodlist.getLength(); i++){

			Element element = (Element) nodlist.item(i);

			HashMap<String, String> elementHashMap = new HashMap<String, String>();

			// The two parent steps rely on modele sitting directly under piece, which sits
			// directly under domaine.
			Element pieceElement = (Element)element.getParentNode();
			Element domaineElement = (Element)element.getParentNode().getParentNode();

			if(domaineElement.getAttribute("name").equals(Globals.getInstance().getDomaineChoisi())
					&& pieceElement.getAttribute("name").equals(Globals.getInstance().getPieceChoisie())){

				elementHashMap.put("modele", element.getAttribute("name"));
				elementHashMap.put("modele_en", element.getAttribute("name_en"));
				elementHashMap.put("code", element.getAttribute("code"));
				
				// The unit suffix only changes the displayed price; afficherDialog later checks
				// the same Specials sets to pick the order dialog. Example: prix "12,50" with a
				// code in venduAuMetreCarre is shown as "12,50 / m²".
				if (Specials.venduAuMetreCarre.contains(element.getAttribute("code"))){
					elementHashMap.put("prix", element.getAttribute("prix")+" / m²");
				}
				else if (Specials.venduAuMetreLineaire.contains(element.getAttribute("code"))){
					elementHashMap.put("prix", element.getAttribute("prix")+" / m");
				}
				else{
					elementHashMap.put("prix", element.getAttribute("prix"));
				}

				// Keeps the list sorted by the name the user sees; "code" and "prix" travel in the
				// same map.
				if (selectedLanguage.equals("FR"))addListItem(liste, elementHashMap, "modele");
				else addListItem(liste, elementHashMap, "modele_en");

			}

		}

		ListAdapter adapter;

		if (selectedLanguage.equals("FR"))adapter = new SimpleAdapter(this, liste, R.layout.list_modeles, 
				new String[]{"modele","code","prix"}, 
				new int[]{R.id.list_modeles_text, R.id.list_modeles_code, R.id.list_modeles_prix});
		else adapter = new SimpleAdapter(this, liste, R.layout.list_modeles, 
				new String[]{"modele_en","code","prix"}, 
				new int[]{R.id.list_modeles_text, R.id.list_modeles_code, R.id.list_modeles_prix});
		listContent.setAdapter(adapter);

		listContent.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


				// Reads the clicked row from the same sorted list the adapter shows, so position
				// points to the right model.
				isItemInCart(liste, position);
			}
		});		

		// If several image elements match the selected piece, the loop keeps the last one; if none
		// match, imagePiece stays null.
		NodeList nodlistImages = documentCatalogue.getElementsByTagName("image");

		imagePiece = null;

		for (int i = 0; i < nodlistImages.getLength(); i++){

			Element element = (Element) nodlistImages.item(i);

			Element pieceElement = (Element)element.getParentNode();
			Element domaineElement = (Element)element.getParentNode().getParentNode();

			if(domaineElement.getAttribute("name").equals(Globals.getInstance().getDomaineChoisi())
					&& pieceElement.getAttribute("name").equals(Globals.getInstance().getPieceChoisie())){

				imagePiece = element.getAttribute("src");

			}
		}	

		image.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {

				// The static context is refreshed on each click, before the image task starts.
				context = MainActivity.this;

				RetrieveImages ri = new RetrieveImages();
				// The second argument is true here; the help step screen passes false.
				ri.execute(imagePiece, true);


			}
		});



	}

	/**
	 * Starting point of an order. It refuses users who are not logged in, where a stored user of
	 * "" or "null" counts as logged out. When the code is already in the cart (findItemByCode does
	 * not return -1), a warning opens first, and its OK opens the order dialog with
	 * alreadyInCart=true so the existing line is replaced rather than doubled.
	 */
	protected void isItemInCart(
			final List<HashMap<String, String>> liste, final int position) {
		
		// Si le client n'est pas connecté, on l'empêche de commander
		SharedPreferences sp = getApplicationContext().getSharedPreferences("HS_prefs", Context.MODE_PRIVATE);
		String user = sp.getString("user", "");
		String code = liste.get(position).get("code");

		if (!user.equals("") && !user.equals("null")){
			
			if (Panier.getInstance().findItemByCode(code) != -1){
				if (selectedLanguage.equals("FR"))new AlertDialog.Builder(this)
					.setTitle("Attention ! Cet article est déjà dans votre panier.")
					.setCancelable(false)
					.setIcon(R.drawable.notify_error)
					.setMessage("Si vous commandez à nouveau cet article, l'ancienne ligne de commande correspondant à cet article sera supprimée de votre panier.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							afficherDialog(liste, position,true);
						}
						
					}).show();
				else new AlertDialog.Builder(this)
				.setTitle("Warning ! This item is already in your basket.")
				.setCancelable(false)
				.setIcon(R.drawable.notify_error)
				.setMessage("If you want to order this item again, the old command line corresponding to this item will be deleted from your cart.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						afficherDialog(liste, position,true);
					}
					
				}).show();
			}else{
				afficherDialog(liste, position, false);
			}
		}
		else {
			// The message about logging in is shown in the language currently selected.
			if (selectedLanguage.equals("FR"))afficherDialogNonAuth();
			else afficherDialogNonAuthEN();
		}
		
	}

	/**
	 * Picks one of six order dialogs: the unit of sale comes from the Specials sets (square metre,
	 * then linear metre, else per piece), and the language from selectedLanguage. A code in both
	 * sets gets the square-metre dialog because that test comes first.
	 */
	private void afficherDialog(final List<HashMap<String, String>> liste, final int position, boolean alreadyInCart) {
		
		String code = liste.get(position).get("code");
		
		Log.i("CODE", code);

		if (Specials.venduAuMetreCarre.contains(code)){
			
			if (selectedLanguage.equals("FR"))afficherDialogCommandeMetreCarre(liste, position, alreadyInCart);
			else afficherDialogCommandeMetreCarreEN(liste, position, alreadyInCart);
		}
		else if (Specials.venduAuMetreLineaire.contains(code)){
			if (selectedLanguage.equals("FR"))afficherDialogCommandeMetreLineaire(liste, position, alreadyInCart);
			else afficherDialogCommandeMetreLineaireEN(liste, position, alreadyInCart);
		}
		else {
			if (selectedLanguage.equals("FR"))afficherDialogCommande(liste, position, alreadyInCart);
			else afficherDialogCommandeEN(liste, position, alreadyInCart);
		}
		
	}

	/**
	 * Tells a user who is not logged in that ordering needs a login through the padlock menu item;
	 * OK only dismisses.
	 */
	private void afficherDialogNonAuth() {

		// Si le client n'est pas connecté, on lui demande de se connecter

		
		
		new AlertDialog.Builder(this)
		.setTitle("Vous n'êtes pas authentifié !")
		.setCancelable(false)
		.setIcon(R.drawable.notify_error)
		.setMessage("Pour commander des pièces, vous devez vous authentifier. "+
				"Pour cela, cliquez sur le bouton de connexion situé en haut à droite (cadenas).")
				.setPositiveButton("OK", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				}).show();

	}

	private void afficherDialogNonAuthEN() {

		// Si le client n'est pas connecté, on lui demande de se connecter

		new AlertDialog.Builder(this)
		.setTitle("You are not logged in !")
		.setCancelable(false)
		.setIcon(R.drawable.notify_error)
		.setMessage("To order spare parts, you have to log in. "+
				"You can log in by clicking on the connection button at the top right corner (padlock) ")
				.setPositiveButton("OK", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				}).show();

	}

	/**
	 * Per-piece order dialog in French. The quantity must be a whole number above zero; any other
	 * input leaves the dialog open without a message. On success the cart gets one line for this
	 * code, a confirmation is shown, and the dialog closes.
	 */
	protected void afficherDialogCommande(
			final List<HashMap<String, String>> liste, final int position, final boolean alreadyInCart) {
	
		final Dialog dialog = new Dialog(this,android.R.style.Theme_Dialog);
		dialog.setContentView(R.layout.ajouter_panier_dialog);
		dialog.setTitle("\t\tAjouter au panier");

		TextView desc = (TextView)dialog.findViewById(R.id.textView1);
		desc.setText("Combien d'éléments \""+liste.get(position).get("modele")+"\" "+"(code : "+liste.get(position).get("code")+"), voulez-vous commander ?");

		// The unit price is the first space-separated token of the displayed price, with a decimal
		// comma turned into a point. Example: "12,50 / m²" gives "12,50", then "12.50", then
		// 12.5f.
		final float montant = Float.parseFloat(liste.get(position).get("prix").split(" ")[0].replace(",","."));

		final String modele = liste.get(position).get("modele");
		final String modele_en = liste.get(position).get("modele_en");
		final String code = liste.get(position).get("code");

		final TextView prix = (TextView)dialog.findViewById(R.id.prix_item);

		final EditText quantite = (EditText)dialog.findViewById(R.id.editText1);
		// Previews the line price when the keyboard action is pressed. Empty or non-numeric input
		// is ignored, and returning false lets the default editor action go on.
		quantite.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				try{
					if (!v.getText().toString().equals("")){
						prix.setText("Prix : "+new DecimalFormat("0.00").format(Integer.parseInt(v.getText().toString()) * montant)+" €");
					}
				}catch(NumberFormatException e){}
				return false;
			}						
		});

		Button okButton = (Button)dialog.findViewById(R.id.bouton_valider_item);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The empty check comes before isNumber, and both must pass before the value above
				// zero is tested.
				if (!quantite.getText().toString().equals("") && isNumber(quantite.getText().toString())){
					if (Integer.parseInt(quantite.getText().toString()) > 0){						
						Panier p = Panier.getInstance();
						int i;
						// Removing the old line first keeps a single cart line per code.
						if (alreadyInCart)p.delItem(liste.get(position).get("code"));
						
						// DecimalFormat follows the default locale and may print a decimal comma
						// (for example "37,50" in French), so the comma is replaced before
						// parseFloat. Example: 3 × 12.5 gives "37,50", then 37.5.
						float total = Float.parseFloat(new DecimalFormat("0.00").format(Integer.parseInt(quantite.getText().toString()) * montant).replace(',', '.'));
						float montantFormated = Float.parseFloat(new DecimalFormat("0.00").format(montant).replace(',', '.'));
						p.addItem(modele,modele_en,code,Integer.parseInt(quantite.getText().toString()),montantFormated,total);
						
						// Index of the line just added, used to read back its stored total for the
						// message.
						i = p.findItemByCode(code);
						
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

						alertDialogBuilder.setTitle("Ces pièces ont bien été ajoutées au panier");

						alertDialogBuilder
						.setMessage(quantite.getText().toString()+" pièces  \""+modele+"\" ont été ajoutées au panier pour un montant de "+p.getTotal(i)+" €.")
						.setCancelable(false)
						.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {

								dialog.dismiss();

							}
						});

						AlertDialog alertDialog = alertDialogBuilder.create();

						alertDialog.show();
						
						dialog.dismiss();
					}
				}
			}
			
			// Tests the input with Integer.parseInt, so "2.5" or "abc" return false and fractional
			// quantities are rejected.
			private boolean isNumber(String string) {
				boolean isValid = false;
				try{
					Integer.parseInt(string);
					isValid = true;
				}
				catch (NumberFormatException e){}
				return isValid;
			}
		});
		
		Button annulerButton = (Button)dialog.findViewById(R.id.bouton_annuler_item);
		annulerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();

	}

	/**
	 * English version of afficherDialogCommande. The price label and both buttons are overwritten
	 * with the _en resources. Any exception in the OK handler is caught and ignored, which leaves
	 * the dialog open.
	 */
	protected void afficherDialogCommandeEN(
			final List<HashMap<String, String>> liste, final int position, final boolean alreadyInCart) {
		
		final Dialog dialog = new Dialog(this,android.R.style.Theme_Dialog);
		dialog.setContentView(R.layout.ajouter_panier_dialog);
		dialog.setTitle("\t\tAdd to your basket");

		TextView desc = (TextView)dialog.findViewById(R.id.textView1);
		desc.setText("How many parts \""+liste.get(position).get("modele_en")+"\" "+"(code : "+liste.get(position).get("code")+"), do you want to order ?");

		final float montant = Float.parseFloat(liste.get(position).get("prix").split(" ")[0].replace(",","."));

		final String modele = liste.get(position).get("modele");
		final String modele_en = liste.get(position).get("modele_en");
		final String code = liste.get(position).get("code");

		final TextView prix = (TextView)dialog.findViewById(R.id.prix_item);
		prix.setText(R.string.ajouter_panier_dialog_prix_en);

		final EditText quantite = (EditText)dialog.findViewById(R.id.editText1);
		quantite.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try{
					if (!v.getText().toString().equals("")){
						prix.setText("Price : "+new DecimalFormat("0.00").format(Integer.parseInt(v.getText().toString()) * montant)+" €");
					}
				}catch(Exception e){}
				return false;
			}						
		});

		Button okButton = (Button)dialog.findViewById(R.id.bouton_valider_item);
		okButton.setText(R.string.ajouter_panier_dialog_valider_en);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try{
					if (!quantite.getText().toString().equals("") && isNumber(quantite.getText().toString())){
						if (Integer.parseInt(quantite.getText().toString()) > 0){						
							Panier p = Panier.getInstance();
							int i;
							if (alreadyInCart)p.delItem(liste.get(position).get("code"));
							
							float total = Float.parseFloat(new DecimalFormat("0.00").format(Integer.parseInt(quantite.getText().toString()) * montant).replace(',', '.'));
							float montantFormated = Float.parseFloat(new DecimalFormat("0.00").format(montant).replace(',', '.'));
							p.addItem(modele,modele_en,code,Integer.parseInt(quantite.getText().toString()),montantFormated,total);
							
							i = p.findItemByCode(code);
							
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

							alertDialogBuilder.setTitle("Those parts have been added to your basket.");

							alertDialogBuilder
							.setMessage(quantite.getText().toString()+" parts  \""+modele_en+"\" have been added to your basket for an amount of "+p.getTotal(i)+" €.")
							.setCancelable(false)
							.setPositiveButton("OK",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {

									dialog.dismiss();

								}
							});

							AlertDialog alertDialog = alertDialogBuilder.create();

							alertDialog.show();
							
							dialog.dismiss();
						}
					}
				}catch(Exception e){}
				
			}
			
			private boolean isNumber(String string) {
				boolean isValid = false;
				try{
					Integer.parseInt(string);
					isValid = true;
				}
				catch (NumberFormatException e){}
				return isValid;
			}
		});
		
		Button annulerButton = (Button)dialog.findViewById(R.id.bouton_annuler_item);
		annulerButton.setText(R.string.ajouter_panier_dialog_annuler_en);
		annulerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();

	}

	/**
	 * Square-metre order dialog in English. Width and length are read as floats and both must be
	 * above zero. The billed quantity is the area rounded up to a whole square metre, and the
	 * hints and buttons are relabelled with _en strings.
	 */
	protected void afficherDialogCommandeMetreCarreEN(
			final List<HashMap<String, String>> liste, final int position, final boolean alreadyInCart) {
		
		final Dialog dialog = new Dialog(this,android.R.style.Theme_Dialog);
		dialog.setContentView(R.layout.ajouter_panier_dialog_metre_carre);
		dialog.setTitle("\t\tAdd to your basket");
		TextView desc = (TextView)dialog.findViewById(R.id.textView1);
		desc.setText("This element \""+liste.get(position).get("modele_en")+"\" "+"(code : "+liste.get(position).get("code")+") is sold per square meter." +
				" You have to precise the width and the length of the surface to cover.");

		final float montant = Float.parseFloat(liste.get(position).get("prix").split(" ")[0].replace(",","."));

		final String modele = liste.get(position).get("modele");
		final String modele_en = liste.get(position).get("modele_en");
		final String code = liste.get(position).get("code");

		final EditText largeur = (EditText)dialog.findViewById(R.id.editText1);
		final EditText longueur = (EditText)dialog.findViewById(R.id.editText2);

		Button okButton = (Button)dialog.findViewById(R.id.bouton_valider_item);
		Button annulerButton = (Button)dialog.findViewById(R.id.bouton_annuler_item);
		
		largeur.setHint(R.string.ajouter_panier_dialog_largeur_en);
		longueur.setHint(R.string.ajouter_panier_dialog_longueur_en);
		okButton.setText(R.string.ajouter_panier_dialog_valider_en);
		annulerButton.setText(R.string.ajouter_panier_dialog_annuler_en);
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (!largeur.getText().toString().equals("") && !longueur.getText().toString().equals("")){
					
					boolean isFloat = true;
					
					float largeurValeur = 0;
					float longueurValeur = 0;
					
					try{
						largeurValeur = Float.parseFloat(largeur.getText().toString());
						longueurValeur = Float.parseFloat(longueur.getText().toString());
					}
					catch (NumberFormatException e){
						isFloat = false;
					}
					
					// A value that does not parse, or a size of zero or less, leaves the dialog
					// open without a message.
					if (isFloat && largeurValeur >0 && longueurValeur > 0){
						
						Panier p = Panier.getInstance();
						if (alreadyInCart)p.delItem(liste.get(position).get("code"));
						
						// The unit price is rounded to cents through the same locale-dependent
						// format-and-replace step as in the per-piece dialog.
						float montantFormated = Float.parseFloat(new DecimalFormat("0.00").format(montant).replace(',', '.'));

						float surface = largeurValeur * longueurValeur;
						
						// La surface est facturée au mètre carré supérieur
						int partieEntiere = (int)surface;
						float partieDecimale = surface - partieEntiere;

						int metresFactures;

						if (partieDecimale == 0)metresFactures = partieEntiere;
						else metresFactures = partieEntiere+1;

						
						// The total is rounded in cents and then turned back into euros. Example:
						// 9 × 12.5 × 100 = 11250, which gives 112.5.
						int totalNotFormated = Math.round(metresFactures * montantFormated * 100);
						float total = (float) (totalNotFormated/100.0);
						
						// The quantity stored in the cart is the number of billed square metres,
						// not the sizes that were typed.
						p.addItem(modele,modele_en,code,metresFactures,montantFormated,total);

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

						alertDialogBuilder.setTitle("These parts have been successfully added to your basket");

						
						alertDialogBuilder.setMessage(metresFactures+" m² of \""+modele_en+"\" have been added to your basket for an amount of "+total+" €.")
						.setCancelable(false)
						.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {

								dialog.dismiss();

							}
						});

						AlertDialog alertDialog = alertDialogBuilder.create();

						alertDialog.show();
						dialog.dismiss();
					}
				}			
			}		
		});
		
		annulerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();


	}

	/**
	 * French square-metre dialog: same parsing, rounding and cart update as the English one,
	 * without relabelling the hints and buttons of the layout.
	 */
	protected void afficherDialogCommandeMetreCarre(
			final List<HashMap<String, String>> liste, final int position, final boolean alreadyInCart) {

		final Dialog dialog = new Dialog(this,android.R.style.Theme_Dialog);
		dialog.setContentView(R.layout.ajouter_panier_dialog_metre_carre);
		dialog.setTitle("\t\tAjouter au panier");
		TextView desc = (TextView)dialog.findViewById(R.id.textView1);
		desc.setText("Cet élément \""+liste.get(position).get("modele")+"\" "+"(code : "+liste.get(position).get("code")+") est vendu au mètre carré." +
				" Vous devez préciser la largeur et la longueur à couvrir.");

		final float montant = Float.parseFloat(liste.get(position).get("prix").split(" ")[0].replace(",","."));

		final String modele = liste.get(position).get("modele");
		final String modele_en = liste.get(position).get("modele_en");
		
		final String code = liste.get(position).get("code");
		
		final EditText largeur = (EditText)dialog.findViewById(R.id.editText1);
		final EditText longueur = (EditText)dialog.findViewById(R.id.editText2);

		Button okButton = (Button)dialog.findViewById(R.id.bouton_valider_item);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (!largeur.getText().toString().equals("") && !longueur.getText().toString().equals("")){
					
					boolean isFloat = true;
					
					float largeurValeur = 0;
					float longueurValeur = 0;
					
					try{
						largeurValeur = Float.parseFloat(largeur.getText().toString());
						longueurValeur = Float.parseFloat(longueur.getText().toString());
					}
					catch (NumberFormatException e){
						isFloat = false;
					}
					
					if (isFloat && largeurValeur >0 && longueurValeur > 0){
						
						Panier p = Panier.getInstance();
						// Replaces an existing line for this code before the new one is added.
						if (alreadyInCart)p.delItem(liste.get(position).get("code"));
						
						float montantFormated = Float.parseFloat(new DecimalFormat("0.00").format(montant).replace(',', '.'));
						
						float surface = largeurValeur * longueurValeur;
						
						// La surface est facturée au mètre carré supérieur
						int partieEntiere = (int)surface;
						float partieDecimale = surface - partieEntiere;

						int metresFactures;

						if (partieDecimale == 0)metresFactures = partieEntiere;
						else metresFactures = partieEntiere+1;

						
						int totalNotFormated = Math.round(metresFactures * montantFormated * 100);
						float total = (float) (totalNotFormated/100.0);
						
						p.addItem(modele,modele_en,code,metresFactures,montantFormated,total);

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

						alertDialogBuilder.setTitle("Ces pièces ont bien été ajoutées au panier");

						alertDialogBuilder
						.setMessage(metresFactures+" m² de \""+modele+"\" ont été ajoutées au panier pour un montant de "+total+" €.")
						.setCancelable(false)
						.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {

								dialog.dismiss();

							}
						});

						AlertDialog alertDialog = alertDialogBuilder.create();

						alertDialog.show();
						dialog.dismiss();
					}
				}
				
				
				
			}
			
		});
		
		Button annulerButton = (Button)dialog.findViewById(R.id.bouton_annuler_item);
		annulerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();

	}

	/**
	 * Second catalogue level: lists the piece elements whose parent domaine name equals the chosen
	 * domain, sorted by the name on screen. A click stores the French piece name and opens the
	 * model list.
	 */
	public void remplissageTabCataloguePieces(){

		layoutRetour.setVisibility(View.VISIBLE);
		textExplications.setVisibility(View.VISIBLE);

		if(selectedLanguage.equals("FR"))textExplications.setText(R.string.activity_main_explications_choix_piece);
		else textExplications.setText(R.string.activity_main_explications_choix_piece_en);

		NodeList nodlist = documentCatalogue.getElementsByTagName("piece");

		final List<HashMap<String, String>> liste = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < nodlist.getLength(); i++){

			Element element = (Element) nodlist.item(i);

			HashMap<String, String> elementHashMap = new HashMap<String, String>();

			Element domaineElement = (Element)element.getParentNode();

			// Only direct children of the matching domaine pass; the name test uses the French
			// name stored by the domain click.
			if(domaineElement.getAttribute("name").equals(Globals.getInstance().getDomaineChoisi())){

				elementHashMap.put("piece", element.getAttribute("name"));
				elementHashMap.put("piece_en", element.getAttribute("name_en"));

				if (selectedLanguage.equals("FR"))addListItem(liste, elementHashMap, "piece");
				else addListItem(liste, elementHashMap, "piece_en");
			}

		}

		ListAdapter adapter;

		if (selectedLanguage.equals("FR"))adapter = new SimpleAdapter(this, liste, R.layout.list_pieces, new String[]{"piece"},	new int[]{R.id.list_pieces_text});
		else adapter = new SimpleAdapter(this, liste, R.layout.list_pieces, new String[]{"piece_en"},	new int[]{R.id.list_pieces_text});
		listContent.setAdapter(adapter);

		listContent.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Globals.getInstance().setPieceChoisie(liste.get(position).get("piece"));
				remplissageTabCatalogueModeles();

			}
		});		

	}

	/**
	 * Top help level: one row per modele element of the help document, in document order, showing
	 * only its name attribute in both languages. The back strip stays hidden because every caller
	 * runs unloadResources first.
	 */
	private void remplissageTabAideModeles() {

		textExplications.setVisibility(View.VISIBLE);

		if(selectedLanguage.equals("FR"))textExplications.setText(R.string.activity_main_explications_choix_modele_couv);
		else textExplications.setText(R.string.activity_main_explications_choix_modele_couv_en);

		NodeList nodlist = documentAide.getElementsByTagName("modele");

		final List<HashMap<String, String>> liste = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < nodlist.getLength(); i++){

			Element element = (Element) nodlist.item(i);

			HashMap<String, String> elementHashMap = new HashMap<String, String>();

			elementHashMap.put("modele", element.getAttribute("name"));

			liste.add(elementHashMap);

		}

		SimpleAdapter adapter = new SimpleAdapter(this, liste, R.layout.list_domaines, new String[]{"modele"},	new int[]{R.id.list_domaines_text});
		listContent.setAdapter(adapter);

		listContent.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The stored name is compared later with the name attribute of each etape's
				// parent.
				Globals.getInstance().setModeleChoisi(liste.get(position).get("modele"));
				remplissageTabAideEtapes();

			}
		});		

	}

	/**
	 * Second help level: lists the etape elements directly under the chosen modele, in document
	 * order. Each row shows num with a trailing dot and the description in the current language
	 * (desc or desc_en).
	 */
	protected void remplissageTabAideEtapes() {

		textExplications.setVisibility(View.VISIBLE);
		layoutRetour.setVisibility(View.VISIBLE);

		Log.i("SelStep","S : "+Globals.getInstance().getEtapeChoisie());

		if(selectedLanguage.equals("FR"))textExplications.setText(R.string.activity_main_explications_choix_etape);
		else textExplications.setText(R.string.activity_main_explications_choix_etape_en);

		NodeList nodlist = documentAide.getElementsByTagName("etape");

		final List<HashMap<String, String>> liste = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < nodlist.getLength(); i++){

			Element element = (Element) nodlist.item(i);

			HashMap<String, String> elementHashMap = new HashMap<String, String>();

			Element modeleElement = (Element)element.getParentNode();

			if(modeleElement.getAttribute("name").equals(Globals.getInstance().getModeleChoisi())){

				elementHashMap.put("numetape",element.getAttribute("num")+".");
				if (selectedLanguage.equals("FR"))elementHashMap.put("descetape", element.getAttribute("desc"));
				else elementHashMap.put("descetape", element.getAttribute("desc_en"));

				liste.add(elementHashMap);
			}

		}

		
		
		
		SimpleAdapter adapter = new SimpleAdapter(this, liste, R.layout.list_etapes, 
				new String[]{"numetape","descetape"}, 
				new int[]{R.id.list_etapes_num, R.id.list_etapes_desc});
		listContent.setAdapter(adapter);

		listContent.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Strips the display dot so the stored value equals the num attribute again, which
				// remplissageTabAideDetailsEtape compares against. Example: "3." becomes "3".
				Globals.getInstance().setEtapeChoisie(liste.get(position).get("numetape").replace(".",""));

				// A step number containing an upper-case C sets the capteurs flag, which switches
				// the details screen to PDF mode instead of image mode.
				if (liste.get(position).get("numetape").replace(".","").contains("C")){
					Globals.getInstance().setCapteursSelected(true);
				}else{
					Globals.getInstance().setCapteursSelected(false);
				}


				remplissageTabAideDetailsEtape();

			}
		});		


	}


	/**
	 * Third help level: finds the step whose parent model and num match Globals and keeps its
	 * image (img or imgEN by language), video and pdf attributes for the click listeners. Its
	 * details text is shown as HTML. The image button opens the picture, or the PDF when the
	 * capteurs flag is set.
	 */
	protected void remplissageTabAideDetailsEtape() {
		
		layoutRetour.setVisibility(View.VISIBLE);
		image.setVisibility(View.VISIBLE);

		// The flag chooses both the button label (picture or PDF) and the explanation text.
		if(Globals.getInstance().isCapteursSelected()){
			if (selectedLanguage.equals("FR")){
				image.setText(R.string.bouton_pdf);
				textExplications.setText(R.string.activity_main_explications_details_etape_capteur);
			}else{
				image.setText(R.string.bouton_pdf_en);
				textExplications.setText(R.string.activity_main_explications_details_etape_capteur_en);
			}
		}else{
			if (selectedLanguage.equals("FR")){
				image.setText(R.string.bouton_image_etape);
				textExplications.setText(R.string.activity_main_explications_details_etape);
			}else{
				image.setText(R.string.bouton_image_etape_en);
				textExplications.setText(R.string.activity_main_explications_details_etape_en);
			}
		}

		textExplications.setVisibility(View.VISIBLE);

		// Reset so that a step with no matching element keeps nothing from the step shown before.
		imageEtape = null;
		videoEtape = null;

		pdfPath = null;

		NodeList nodlist = documentAide.getElementsByTagName("etape");

		final List<HashMap<String, String>> liste = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < nodlist.getLength(); i++){

			Element element = (Element) nodlist.item(i);

			HashMap<String, String> elementHashMap = new HashMap<String, String>();

			Element modeleElement = (Element)element.getParentNode();

			// A step matches only when both its parent's name and its num equal the stored
			// selections.
			if(modeleElement.getAttribute("name").equals(Globals.getInstance().getModeleChoisi())
					&& element.getAttribute("num").equals(Globals.getInstance().getEtapeChoisie())){		
				
				if (selectedLanguage.equals("FR")){
					imageEtape = element.getAttribute("img");					
				}else{
					imageEtape = element.getAttribute("imgEN");
				}

				
				// A DOM getAttribute returns "" for a missing attribute, which the click listeners
				// treat as no video or no PDF.
				videoEtape = element.getAttribute("video");
				
				pdfPath = element.getAttribute("pdf");

				videoEtape.replace("/","\\/");

				Element detailsNode;

				// Only the first details (or details_en) child is used; missing or empty text
				// falls back to an italic placeholder in the current language.
				if (selectedLanguage.equals("FR")) detailsNode= (Element)element.getElementsByTagName("details").item(0);
				else detailsNode = (Element)element.getElementsByTagName("details_en").item(0);

				if (detailsNode != null && !detailsNode.getTextContent().equals(""))elementHashMap.put("details", detailsNode.getTextContent());
				else{
					if(selectedLanguage.equals("FR"))elementHashMap.put("details", "<html><i>Aucune explication pour cette étape</i><br/></html>");
					else elementHashMap.put("details", "<html><i>No instruction for this step</i><br/></html>");
				}

				addListItem(liste,elementHashMap,"num");
			}
		}

		List<HashMap<String, CharSequence>> listeDetailsEtapeHashMap = new ArrayList<HashMap<String, CharSequence>>();

		for (int i = 0 ; i< liste.size() ; i++){

			HashMap<String,CharSequence> detailsEtapeHashMap = new HashMap<String,CharSequence>();

			Log.e("DETAILS",liste.get(i).get("details"));

			String data = liste.get(i).get("details");

			Log.e("DATA",data);

			// Html.fromHtml turns the text into a Spanned, so the formatting in the XML text is
			// kept.
			detailsEtapeHashMap.put("details", Html.fromHtml(data));

			listeDetailsEtapeHashMap.add(detailsEtapeHashMap);
		}

		SimpleAdapter adapter;

		// Only the model named here gets the layout with video and a row click that offers video
		// playback; every other model gets the plain layout and no row click.
		if (Globals.getInstance().getModeleChoisi().equals("IMMEO")){

			if (selectedLanguage.equals("FR")){
				
				adapter = new SimpleAdapter(this, listeDetailsEtapeHashMap, R.layout.list_details_etape_with_video, new String[]{"details"},	new int[]{R.id.text_details_etape});
				listContent.setOnItemClickListener(null);
				
				
				
			}else{
				adapter = new SimpleAdapter(this, listeDetailsEtapeHashMap, R.layout.list_details_etape_with_video_en, new String[]{"details"},	new int[]{R.id.text_details_etape});
				Log.i("TRACE","ADAPTER OK");
			}

			listContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {

					context = MainActivity.this;
					Log.i("TRACE","LISTENER OK");
					// The choice dialog opens only when the step has a non-empty video attribute;
					// otherwise a short no-video notice is shown in the current language.
					if (videoEtape != null && !videoEtape.equals("")){
						String message;
						String youTubeButton;
						String androidButton;

						if (selectedLanguage.equals("FR")){
							message = "Vous pouvez visionner cette vidéo en utilisant l'application YouTube (très bonne qualité mais lente)ou un lecteur Android (plus rapide mais de moins bonne qualité).";
							youTubeButton = "Utiliser YouTube";
							androidButton = "Utiliser \nLecteur Android";
						} else{
							message = "You can watch this video with the YouTube app (excellent quality but slow)or use a native Android player (faster but poor quality).";
							youTubeButton = "Use YouTube";
							androidButton = "Use \nAndroid Player";
						}

						
						Log.i("TRACE","DIALOG OK");
						new AlertDialog.Builder(MainActivity.this)
						.setMessage(
								message
								)
								.setPositiveButton(youTubeButton, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// The video id is the last path segment of the video
										// address. Example: "a/b/xyz" gives "xyz".
										String[] videoParts = videoEtape.split("/");
										String video_id = videoParts[videoParts.length -1];

										try {
											PackageInfo pInfo;
											// Throws NameNotFoundException when the YouTube app is
											// not installed; that case is only logged and no
											// dialog follows.
											pInfo = getPackageManager().getPackageInfo("com.google.android.youtube", 0);
											String versionName = pInfo.versionName;

											// The version name is split on dots; a missing minor
											// or patch part counts as 0.
											String[] splitVersion = versionName.split("\\.");

											int majorRelease = Integer.parseInt(splitVersion[0]);
											int minorRelease = 0;
											if(splitVersion.length > 1){
												minorRelease = Integer.parseInt(splitVersion[1]);
											}
											int patchRelease = 0;
											if(splitVersion.length > 2){
												patchRelease = Integer.parseInt(splitVersion[2]);
											}

											// Version 4.2.16 minimum de l'application YouTube
											boolean versionOK = false;

											// Examples against the 4.2.16 minimum: "5.0" passes on
											// major, "4.3.1" passes on minor, "4.2.9" fails
											// because 9 < 16, and "4.2.16" passes.
											if (majorRelease > 4)versionOK = true;
											else if (majorRelease == 4){
												if (minorRelease > 2)versionOK= true;
												else if (minorRelease == 2){
													if(patchRelease >= 16)versionOK = true;
												}
											}

											// Below the minimum, the choice dialog is closed and a
											// new one offers a store update or a way back.
											if (!versionOK){

												arg0.dismiss();

												String messageVers;
												String updateButton;
												String quitButton;
												
												if (selectedLanguage.equals("FR")){
													messageVers = "Vous ne disposez pas d'une version suffisante ("+versionName+") de l'application YouTube (4.2.16 requis)." +
															" Vous devez mettre à jour l'application en vous connectant sur le Play Store" +
															" ou relancer la vidéo dans un lecteur Android.";
													updateButton = "Mettre à jour\n YouTube App";
													quitButton = "Retour";
												}else{
													messageVers = "You don't have the required version of the YouTube app. (" +
															"current version : "+versionName+", required : 4.2.16 or above)." +
															" To update your app, you have to connect to the Play Store." +
															" You can also relaunch the video in an Android player.";
													updateButton = "Update\n YouTube app";
													quitButton = "Back";
												}

												new AlertDialog.Builder(MainActivity.this)
												.setMessage(
														messageVers
														)
														.setPositiveButton(updateButton, new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface arg0, int arg1) {
																startActivity(new Intent(
																		Intent.ACTION_VIEW, 
																		Uri.parse("market://details?id=com.google.android.youtube")));


															}
														}) 
														.setNegativeButton( quitButton, new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface arg0, int arg1) {
																arg0.dismiss();

															}
														})
														.show();
											}else{
												// PlayerViewDemoActivity receives the id in the
												// videoID extra.
												Intent playerIntent = new Intent(MainActivity.this,PlayerViewDemoActivity.class);

												playerIntent.putExtra("videoID", video_id);
												startActivity(playerIntent);
											}

										} catch (PackageManager.NameNotFoundException e) {
											e.printStackTrace();
										}

									}
								}) 
								.setNegativeButton( androidButton, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {

										// The other choice passes this activity and the full video
										// attribute to RetrieveVideoRTSP.
										RetrieveVideoRTSP rv = new RetrieveVideoRTSP();
										rv.execute(MainActivity.this, videoEtape);

									}
								})
								.show();
					}else{

						if (selectedLanguage.equals("FR")){
							new AlertDialog.Builder(MainActivity.this)
							.setTitle("Désolé. Aucune vidéo pour cette étape")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();

								}
							})
							.show();
						}else{

							Log.i("TRACE","NO VIDEO");

							new AlertDialog.Builder(MainActivity.this)
							.setTitle("Sorry. No video available for this step.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();

								}
							})
							.show();
						}
					}
				}
			});

			// A ViewBinder is needed because SimpleAdapter's default TextView binding sets
			// data.toString(), which would drop the HTML styling of the Spanned. Returning true
			// tells the adapter the view is already bound.
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Object data,
						String text) {
					if(data instanceof Spanned && view instanceof TextView){

						((TextView)view).setText((Spanned)data);

					}else{
						((TextView)view).setText(String.valueOf(data));
					}
					return true;
				}
			});

			listContent.setAdapter(adapter);

		}else{
			// Models without video use the same HTML binding but a layout without video, and the
			// rows are not clickable.
			adapter = new SimpleAdapter(this, listeDetailsEtapeHashMap, R.layout.list_details_etape_without_video, new String[]{"details"},	new int[]{R.id.text_details_etape});

			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Object data,
						String text) {
					if(data instanceof Spanned && view instanceof TextView){

						((TextView)view).setText((Spanned)data);

					}else{
						((TextView)view).setText(String.valueOf(data));
					}
					return true;
				}
			});

			Log.i("TRACE","BIZARRE");
			listContent.setAdapter(adapter);
			listContent.setOnItemClickListener(null);
		}

		// Registered for every details screen; the capteurs flag is checked at click time.
		image.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {

				context = MainActivity.this;

				if (!Globals.getInstance().isCapteursSelected()){

					RetrieveImages ri = new RetrieveImages();

					if (imageEtape != null && !imageEtape.equals("")){
						ri.execute(imageEtape, false);
					}
					else {
						// The literal "null" is passed when the step has no image.
						ri.execute("null", false);
					}
				}else{

					Log.i("PdfPath"," "+pdfPath);

					if (pdfPath != null && !pdfPath.equals("")){

						Intent googleIntent = new Intent(Intent.ACTION_VIEW);
						// The PDF address is added to a hosted viewer URL and opened with
						// ACTION_VIEW, so the system picks the app that shows it.
						Uri path = Uri.parse("http://docs.google.com/gview?embedded=true&url="+pdfPath);
						googleIntent.setData(path);
						startActivity(googleIntent);

					}else{
						Toast.makeText(MainActivity.this, "Désolé, aucun PDF n'est disponible pour ce produit.", Toast.LENGTH_LONG).show();
					}
				}

			}
		});

	}

	/**
	 * Linear-metre order dialog in French: one length field, billed rounded up to the whole metre.
	 */
	protected void afficherDialogCommandeMetreLineaire(
			final List<HashMap<String, String>> liste, final int position, final boolean alreadyInCart) {

		final Dialog dialog = new Dialog(this,android.R.style.Theme_Dialog);
		dialog.setContentView(R.layout.ajouter_panier_dialog_metre_lineaire);
		dialog.setTitle("\t\tAjouter au panier");
		TextView desc = (TextView)dialog.findViewById(R.id.textView1);
		desc.setText("Cet élément \""+liste.get(position).get("modele")+"\" "+"(code : "+liste.get(position).get("code")+") est vendu au mètre lineaire." +
				" Vous devez préciser la longueur désirée.");

		final float montant = Float.parseFloat(liste.get(position).get("prix").split(" ")[0].replace(",","."));

		final String modele = liste.get(position).get("modele");
		final String modele_en = liste.get(position).get("modele_en");
		final String code = liste.get(position).get("code");

		final EditText longueur = (EditText)dialog.findViewById(R.id.editText1);

		Button okButton = (Button)dialog.findViewById(R.id.bouton_valider_item);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (!longueur.getText().toString().equals("")){
					
					boolean isFloat = true;
					
					float longueurValeur = 0;
					
					try{
						longueurValeur = Float.parseFloat(longueur.getText().toString());
					}
					catch (NumberFormatException e){
						isFloat = false;
					}
					
					if (isFloat && longueurValeur > 0){
						
						Panier p = Panier.getInstance();
						if (alreadyInCart)p.delItem(liste.get(position).get("code"));
						
						float montantFormated = Float.parseFloat(new DecimalFormat("0.00").format(montant).replace(',', '.'));
						
						// La longueur est facturée au mètre supérieur
						int partieEntiere = (int)longueurValeur;
						// Example: 4.1 m gives 4 plus a decimal part of 0.1, so 5 m are billed;
						// 4.0 stays 4.
						float partieDecimale = longueurValeur - partieEntiere;
						
						int metresFactures;

						if (partieDecimale == 0)metresFactures = partieEntiere;
						else metresFactures = partieEntiere+1;

						
						// Example at 7.5 € per metre: 5 × 7.5 × 100 = 3750, which gives 37.5.
						int totalNotFormated = Math.round(metresFactures * montantFormated  * 100);
						float total = (float) (totalNotFormated/100.0);
						
						p.addItem(modele,modele_en,code,metresFactures,montantFormated,total);

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

						alertDialogBuilder.setTitle("Ces pièces ont bien été ajoutées au panier");

						alertDialogBuilder
						.setMessage(metresFactures+" m"+" de \""+modele+"\" ont été ajoutées au panier pour un montant de "+total+" €.")
						.setCancelable(false)
						.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {

								dialog.dismiss();

							}
						});

						AlertDialog alertDialog = alertDialogBuilder.create();

						alertDialog.show();
						dialog.dismiss();
					}
				}
				
				
				
			}
			
		});
		
		Button annulerButton = (Button)dialog.findViewById(R.id.bouton_annuler_item);
		annulerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();

	}

	/**
	 * English linear-metre dialog. It relabels the hint and both buttons with _en strings and
	 * reports the length with the English model name.
	 */
	protected void afficherDialogCommandeMetreLineaireEN(
			final List<HashMap<String, String>> liste, final int position, final boolean alreadyInCart) {
		
		final Dialog dialog = new Dialog(this,android.R.style.Theme_Dialog);
		dialog.setContentView(R.layout.ajouter_panier_dialog_metre_lineaire);
		dialog.setTitle("\t\tAdd to your basket");
		TextView desc = (TextView)dialog.findViewById(R.id.textView1);
		desc.setText("This element \""+liste.get(position).get("modele_en")+"\" "+"(code : "+liste.get(position).get("code")+") is sold  per linear meter." +
				" You have to precise the desired length.");

		final float montant = Float.parseFloat(liste.get(position).get("prix").split(" ")[0].replace(",","."));

		final String modele = liste.get(position).get("modele");
		final String modele_en = liste.get(position).get("modele_en");
		final String code = liste.get(position).get("code");

		final EditText longueur = (EditText)dialog.findViewById(R.id.editText1);

		Button okButton = (Button)dialog.findViewById(R.id.bouton_valider_item);
		Button annulerButton = (Button)dialog.findViewById(R.id.bouton_annuler_item);
		
		longueur.setHint(R.string.ajouter_panier_dialog_longueur_en);
		okButton.setText(R.string.ajouter_panier_dialog_valider_en);
		annulerButton.setText(R.string.ajouter_panier_dialog_annuler_en);
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (!longueur.getText().toString().equals("")){
					
					boolean isFloat = true;
					
					float longueurValeur = 0;
					
					try{
						longueurValeur = Float.parseFloat(longueur.getText().toString());
					}
					catch (NumberFormatException e){
						isFloat = false;
					}
					
					if (isFloat && longueurValeur > 0){
						
						Panier p = Panier.getInstance();
						// Replaces an existing line for this code before the new one is added.
						if (alreadyInCart)p.delItem(liste.get(position).get("code"));
						
						float montantFormated = Float.parseFloat(new DecimalFormat("0.00").format(montant).replace(',', '.'));
						
						// La longueur est facturée au mètre supérieur
						int partieEntiere = (int)longueurValeur;
						float partieDecimale = longueurValeur - partieEntiere;
						
						int metresFactures;

						if (partieDecimale == 0)metresFactures = partieEntiere;
						else metresFactures = partieEntiere+1;

						
						int totalNotFormated = Math.round(metresFactures * montantFormated  * 100);
						float total = (float) (totalNotFormated/100.0);
						
						p.addItem(modele,modele_en,code,metresFactures,montantFormated,total);

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

						alertDialogBuilder.setTitle("These parts have been successfully added to your basket");

						alertDialogBuilder
						.setMessage(metresFactures+" m"+" of \""+modele_en+"\" have been added to your basket for an amount of "+total+" €.")
						.setCancelable(false)
						.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {

								dialog.dismiss();

							}
						});

						AlertDialog alertDialog = alertDialogBuilder.create();

						alertDialog.show();
						dialog.dismiss();
					}
				}
				
				
				
			}
			
		});
		
		annulerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();

	}

	/**
	 * Moves up one level in the current tab by clearing the deepest Globals selection, or offers
	 * to close the app from a top level. unloadResources runs first because each rebuild method
	 * shows again only what it needs. Example on tab 1 with model and step set: the step is
	 * cleared and the step list is rebuilt.
	 */
	@Override
	public void onBackPressed() {
		unloadResources();

		if (getSupportActionBar().getSelectedTab().getPosition() == 0){//Si l'utilisateur se trouve sur l'onglet catalogue :

			if (Globals.getInstance().getDomaineChoisi().equals("")){//liste des domaines affichée
				if (selectedLanguage.equals("FR"))afficherDialogFermeture();
				else afficherDialogFermetureEN();
				
			}else{//liste des pièces ou des modèles
				// On the model list the piece is cleared, and on the part list the domain is
				// cleared.
				if (Globals.getInstance().getPieceChoisie().equals("")){//retour à la liste des domaines
					Globals.getInstance().setDomaineChoisi("");
					remplissageTabCatalogueDomaines();
				}else{//retour à la liste des pièces
					Globals.getInstance().setPieceChoisie("");
					remplissageTabCataloguePieces();
				}
			}

		}else if (getSupportActionBar().getSelectedTab().getPosition() == 1){//Si l'utilisateur se trouve sur l'onglet Aide :

			if (Globals.getInstance().getModeleChoisi().equals("")){//liste des modèles affichée
				if (selectedLanguage.equals("FR"))afficherDialogFermeture();
				else afficherDialogFermetureEN();
			}else{//details d'un modèle
				if (Globals.getInstance().getEtapeChoisie().equals("")){//liste des étapes
					Globals.getInstance().setModeleChoisi("");
					remplissageTabAideModeles();
				}else{//détails d'une étape
					Globals.getInstance().setEtapeChoisie("");
					remplissageTabAideEtapes();
				}
			}
		}else{
			// Reached only if a tab other than 0 or 1 is selected.
			finish();
		}
	}

	/**
	 * Exit confirmation. OK empties the shared cart before finishing, so no order is kept after
	 * closing; "Annuler" only dismisses.
	 */
	private void afficherDialogFermeture() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Hydra Système SAV");
		builder.setMessage("Êtes-vous sûr de vouloir quitter l'application ?");
		builder.setIcon(R.drawable.logo_hydra);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.dismiss();

				Panier p = Panier.getInstance();
				p.viderPanier();
				MainActivity.this.finish();
			}
		});
		builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * English version of the exit confirmation, with the same cart clearing on OK.
	 */
	private void afficherDialogFermetureEN() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Hydra Systeme ASS");
		builder.setMessage("Do you really want to close the application ?");
		builder.setIcon(R.drawable.logo_hydra);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.dismiss();

				Panier p = Panier.getInstance();
				p.viderPanier();
				MainActivity.this.finish();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Hides the two widgets that only deeper levels show. The explanation text and the list stay
	 * and are refilled by the caller.
	 */
	private void unloadResources() {

		layoutRetour.setVisibility(View.GONE);
		image.setVisibility(View.GONE);

	}

	/**
	 * Called when the activity handles a configuration change itself; rebuilds the current list.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		loadContentTab();

	}
	
	// Insère l'élément en gardant la liste triée selon l'attribut donné
	private void addListItem(List<HashMap<String, String>> liste, HashMap<String, String> elementHashMap, String attribute){
		
		
		// Collator compares by the rules of the default locale, so accented names sort next to
		// their base letter.
		Collator c = Collator.getInstance();
		
		if (liste.size() != 0){
			
			
			int j=0;
			
			// Inserts the item before the first entry that sorts after it, so equal names go after
			// the existing ones. Example: [A, C] plus B puts B at index 1, and the loop stops.
			for(j=0;j<liste.size();j++){
				if(c.compare(liste.get(j).get(attribute), elementHashMap.get(attribute)) > 0){
					liste.add(j, elementHashMap);
					break;
				}
			}
			// If no entry sorts after the new one, j equals size and the item is added at the end.
			// After a break the size has grown by one, so this test fails and the item is not
			// added twice.
			if (j == liste.size())liste.add(elementHashMap);
			
			
		}else{
			liste.add(elementHashMap);
		}
		
	}
	

}
