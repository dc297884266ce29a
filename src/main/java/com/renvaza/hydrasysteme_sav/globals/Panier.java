/*
 * A shopping basket kept as six parallel lists with one entry per line: French name, English name,
 * code, quantity, unit price and line total. Every add, delete and clear touches all six lists, so
 * index i points to the same line in each, and the getters read by that index. One basket is
 * shared by all callers through getInstance, and it keeps its contents until viderPanier empties
 * it.
 */
package com.renvaza.hydrasysteme_sav.globals;

import java.util.ArrayList;

public class Panier 
{
	private ArrayList<String> articles;
	private ArrayList<String> articles_en;
	private ArrayList<String> codes;
	private ArrayList<Integer> quantites;
	private ArrayList<Float> prix;
	private ArrayList<Float> total;
	
	/**
	 * Private, so getInstance is the only way to get a basket.
	 */
	private Panier()
	{
		articles = new ArrayList<String>();
		articles_en = new ArrayList<String>();
		codes = new ArrayList<String>();
		quantites = new ArrayList<Integer>();
		prix = new ArrayList<Float>();
		total = new ArrayList<Float>();
	}
	
	/**
	 * The line total is stored exactly as passed and is not computed from qte and prix, so the
	 * caller must supply a consistent value.
	 */
	public void addItem(String article, String article_en, String code, int qte, float prix, float total)
	{
		this.articles.add(article);
		this.articles_en.add(article_en);
		this.codes.add(code);
		this.quantites.add(qte);
		this.prix.add(prix);
		this.total.add(total);
	}
	
	/**
	 * Removes the same index from all six lists so they stay aligned; the index must be between 0
	 * and nbItem() - 1.
	 */
	public boolean delItem(int numItem)
	{
		this.articles.remove(numItem);
		this.articles_en.remove(numItem);
		this.codes.remove(numItem);
		this.quantites.remove(numItem);
		this.prix.remove(numItem);
		this.total.remove(numItem);
		
		return true;
	}
	
	/**
	 * Removes only the first line whose code matches: with codes [A, B, A], delItem("A") removes
	 * index 0 and leaves the second A. Returns false and changes nothing when the code is absent.
	 */
	public boolean delItem(String code)
	{
		int numItem = codes.indexOf(code);
		boolean bDeleted = false;
		if(numItem != -1)
		{
			bDeleted = delItem(numItem);
		}
		
		return bDeleted;
	}
	
	public int nbItem()
	{
		return articles.size();
	}
	
	public String getArticle(int id)
	{
		return articles.get((id));
	}
	
	public String getArticle_en(int id)
	{
		return articles_en.get((id));
	}
	
	public String getCode(int id)
	{
		return codes.get((id));
	}
	
	public int getQuantite(int id)
	{
		return quantites.get((id));
	}
	
	public float getPrix(int id)
	{
		return prix.get((id));
	}
	
	public float getTotal(int id)
	{
		return total.get((id));
	}
	
	/**
	 * Gives the index of the first line with this code, or -1 when no line has it.
	 */
	public int findItemByCode(String searchedCode)
	{
		if(codes.contains(searchedCode))
		{
			return codes.indexOf(searchedCode);
		}
		else
			return -1;
			
	}
	
	public boolean viderPanier()
	{
		articles.clear();
		articles_en.clear();
		codes.clear();
		quantites.clear();
		prix.clear();
		total.clear();
		
		return true;
	}
	
	//create an object of single instance class
	  private static Panier instance = null;
	 
	  public static synchronized Panier getInstance(){
	    if(instance == null)
	    {
	    	instance = new Panier();
	    }
	    return instance;
	  }
}
