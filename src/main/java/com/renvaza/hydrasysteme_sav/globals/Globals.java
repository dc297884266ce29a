/*
 * Holds one shared set of user selections (four strings and a sensors flag), reached through
 * getInstance so every caller reads and writes the same object. The strings start empty and the
 * flag starts false. The setters store whatever they are given, so a null passed in is kept as is.
 */
package com.renvaza.hydrasysteme_sav.globals;

public class Globals
{
		private String domaineChoisi;
		private String pieceChoisie;
		private String modeleChoisi;
		private String etapeChoisie;
		
		private boolean capteursSelected;
		
		/**
		 * Empty strings rather than null let callers compare or concatenate the getters' results
		 * before any setter has run.
		 */
		public Globals()
		{
			domaineChoisi = "";
			pieceChoisie = "";
			modeleChoisi = "";
			etapeChoisie = "";
			
			capteursSelected = false;
		}
		
		public String getDomaineChoisi() {
			return domaineChoisi;
		}

		public void setDomaineChoisi(String domaineChoisi) {
			this.domaineChoisi = domaineChoisi;
		}
		
		public String getPieceChoisie() {
			return pieceChoisie;
		}

		public void setPieceChoisie(String pieceChoisie) {
			this.pieceChoisie = pieceChoisie;
		}
		
		public String getModeleChoisi() {
			return modeleChoisi;
		}

		public void setModeleChoisi(String modeleChoisi) {
			this.modeleChoisi = modeleChoisi;
		}
		
		public String getEtapeChoisie() {
			return etapeChoisie;
		}

		public void setEtapeChoisie(String etapeChoisie) {
			this.etapeChoisie = etapeChoisie;
		}


		//create an object of single instance class
		  private static Globals instance = null;
		 
		  /**
		   * Builds the single instance on the first call and returns that same object afterwards;
		   * synchronized stops two threads from each creating their own.
		   */
		  public static synchronized Globals getInstance(){
		    if(instance == null)
		    {
		    	instance = new Globals();
		    }
		    return instance;
		  }
		  
		  public boolean isCapteursSelected() {
			return capteursSelected;
		}

		public void setCapteursSelected(boolean capteursSelected) {
			this.capteursSelected = capteursSelected;
		}
}
