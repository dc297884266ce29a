package com.renvaza.hydrasysteme_sav;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.renvaza.hydrasysteme_sav.utils.RetrieveXml;
import com.renvaza.hydrasysteme_sav.utils.RetrieveXml2;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Classe permettant l'affichage du SplashScreen, dépendant de l'avancement du téléchargement ou du rafraichissement des deux fichiers xml nécessaires au bon fonctionnement de l'application.*/
public class SplashScreenActivity extends SherlockActivity {

    /**
     * Variable static indiquant le temps d'attente sur le SplashScreen
     */
    private static int  SPLASH_TIME_OUT            = 3000;
    /**
     * Indiquent s'il faut attendre la fin du téléchargement du catalogue et de l'aide au montage
     */
    private boolean     waitForCatalogueData       = false;
    private boolean     waitForAideData            = false;
    /**
     * Variables pour la MAJ des données.
     */
    private RetrieveXml catalogueDownload;
    private RetrieveXml2 aideDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        getSupportActionBar().setTitle(Html.fromHtml("<small>Velorn Industrie SAV</small>"));

        /*===============REGLAGE DE L'IMAGE AFFICHE SELON LA PIXEL DENSITY EN FONCTION DU DEVICE (PLUTOT PETIT OU PLUTOT GRAND )==================*/
        ImageView image = (ImageView)findViewById(R.id.image_modele);

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (metrics.widthPixels < 520)
                //Chargement de l'image basse qualité car le téléphone n'a q'une faible résolution
                image.setImageBitmap(BitmapFactory.decodeStream(getAssets().open("logo_hs_no_background.png")));
            else
                image.setImageBitmap(BitmapFactory.decodeStream(getAssets().open("logo_hs_no_background_HQ.png")));
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        /*==================UTILISER POUR VERIFIER LA CONNECTIVITE INTERNET AU LANCEMENT DE L'APPLICATION===================*/


        if(!checkOnlineState()) {
            Toast.makeText(this, "Vérifiez votre connexion internet", Toast.LENGTH_SHORT).show();
            Toast.makeText(this, "Check your internet connection", Toast.LENGTH_SHORT).show();
            finish();
        }else
        {
            //Lance le téléchargement des fichiers xml
            xmlReader();



            new Handler().postDelayed(new Runnable() {

			/*
             * Showing splash screen with a timer.
			 */

                @Override
                public void run() {

                    //tant qu'un téléchargement n'est pas terminé, on revérifie un peu plus tard sans bloquer l'affichage
                    if((waitForCatalogueData && catalogueDownload.getStatus() != AsyncTask.Status.FINISHED) || (waitForAideData && aideDownload.getStatus() != AsyncTask.Status.FINISHED)){
                        new Handler().postDelayed(this, 200);
                        return;
                    }

                    //le valeur ci-dessous = null indique que l'utilisateur n'est pas logé
                    SharedPreferences prefs= getApplicationContext().getSharedPreferences("HS_prefs",Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("user", "null");
                    editor.putString("prefRefClient", "");
                    editor.putString("prefNumCouv", "");
                    editor.putString("prefNumTel", "");
                    editor.commit();


                    //si une vérification du fichier doit être effectuée, les test permettent d'attendre la fin du téléchargement avant de lancer le constructeur du menu
                    //que nous allons lancer ci-dessous


                    try {
                        if(waitForCatalogueData==true){
                            catalogueDownload.get();
                        }
                        if(waitForAideData==true){
                            aideDownload.get();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    /*=================DEMARRAGE DE L'ACTIVITY MAIN LORSQUE LE THREAD DE DOWNLOAD S'EST TERMINE CORRECTEMENT (DONC SEULEMENT SI LES DEUX FICHIERS XML EXISTENT)===================*/
                    if(testDocuments()){


                        // This method will be executed once the timer is over
                        // Start your app main activity

                        Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                        i.putExtra("cataloguePath",Environment.getExternalStorageDirectory().getAbsolutePath()+"/data_com.renvaza.hydrasav"+File.separator+"catalogue.xml");
                        i.putExtra("aidePath",Environment.getExternalStorageDirectory().getAbsolutePath()+"/data_com.renvaza.hydrasav"+File.separator+"aide_montage.xml");
                        startActivity(i);}
                    else
                    {
                        Toast.makeText(SplashScreenActivity.this, "Problème lors de l'ouverture de l'application. Veuillez réessayer.", Toast.LENGTH_LONG).show();
                        Toast.makeText(SplashScreenActivity.this, "An error occured during the launching of the app. Please try again.", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }, SPLASH_TIME_OUT);
        }

    }



    /**
     * Effectue un test pour s'assurer que les téléchargements des fichiers sont bien terminés.
     * @return true si les deux fichiers xml sont lisibles et non vides
     */
    private boolean testDocuments()
    {
        File catalogueFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/data_com.renvaza.hydrasav"+File.separator+"catalogue.xml");
        File aideFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/data_com.renvaza.hydrasav"+File.separator+"aide_montage.xml");
        //controle sur le fichier
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = null;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        }
        Document documentCatalogue = null;
        Document documentAide = null;
        try {
            documentCatalogue = dBuilder.parse(catalogueFile);
            documentAide = dBuilder.parse(aideFile);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(documentCatalogue == null || documentAide == null || documentAide.hasChildNodes()==false || documentCatalogue.hasChildNodes() == false)
        {
            return false;}
        else
            return true;
    }


    /**
     * Lance deux thread afin de lire deux fichiers XML
     */
    public void xmlReader(){
        catalogueDownload = new RetrieveXml(); //on instancie la classe qui va se connecter au serveur et récupérer les données de manière asynchrone
        catalogueDownload.execute();
        waitForCatalogueData=true;

        aideDownload = new RetrieveXml2(); //on instancie la classe qui va se connecter au serveur et récupérer les données de manière asynchrone
        aideDownload.execute();
        waitForAideData=true;
    }

    /**
     * Verifie l'état de la connectivité
     * @return true si une connexion réseau est active ou en cours
     */
    private boolean checkOnlineState() {

        ConnectivityManager CManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo NInfo = CManager.getActiveNetworkInfo();
        if (NInfo != null && NInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


}
