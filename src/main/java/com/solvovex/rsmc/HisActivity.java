/*
 * Shows a list of past records that the launching Intent passes in as three parallel string
 * arrays, rzsj, rzjg and htjg, with one row per index. onCreate reads the arrays and hands them to
 * MyAdapter, which inflates or reuses a row layout and fills its text fields. Each result field is
 * colored green when it equals the literal 成功 and red otherwise. The return button closes this
 * screen together with the activity held in StartHisActivity.instance, and a database helper is
 * opened on create and closed on destroy.
 */
package com.solvovex.rsmc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class HisActivity extends Activity implements View.OnClickListener {

	private ImageView btReturn;
	private Intent intent = null;
	MyDatabaseHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_his);
		
		// Opens the helper on the sixxcx.db3 file at version 1; the getReadableDatabase call
		// creates or opens it now, and onDestroy closes it.
		dbHelper = new MyDatabaseHelper(this, "sixxcx.db3", 1);
		dbHelper.getReadableDatabase();
		btReturn=(ImageView)findViewById(R.id.btReturn);
		btReturn.setOnClickListener(this);
		
		intent = this.getIntent();
		// The three arrays are parallel: index i of each describes the same row, so each must have
		// at least as many entries as rzsj, whose length sets the row count.
		String rzsj[] = intent.getStringArrayExtra("rzsj");
		String rzjg[] = intent.getStringArrayExtra("rzjg");
		String htjg[] = intent.getStringArrayExtra("htjg");
		
		ListView listView = (ListView) this.findViewById(R.id.list);  
		listView.setAdapter(new MyAdapter(rzsj, rzjg, htjg));  
	}

	@Override
	protected void onDestroy() {
		dbHelper.close();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
	        case R.id.btReturn:
	            this.finish();
	            // Also finishes the activity referenced by StartHisActivity.instance, so both
	            // screens close together; that reference must be non-null when this runs.
	            StartHisActivity.instance.finish();
	            break;
	        default:
	            break;
	    }
	}
	
	public class MyAdapter extends BaseAdapter{  
		  
	    String[] rzsj;  
	    String[] htjg;  
	    String[] rzjg;  
	      
	    public MyAdapter(String[] rzsj, String[] rzjg, String[] htjg){  
	        this.htjg=htjg;  
	        this.rzjg=rzjg;  
	        this.rzsj=rzsj;  
	    }  
	      
	    @Override  
	    public int getCount() {  
	        // rzsj alone sets the row count, so it must be non-null, and rzjg and htjg must be at
	        // least as long.
	        return rzsj.length;  
	    }  
	  
	    @Override  
	    public Object getItem(int position) {  
	        return rzsj[position];  
	    }  
	  
	    @Override  
	    public long getItemId(int position) {  
	        return position;  
	    }  
	  
	    @Override  
	    public View getView(final int position, View convertView, 
	            ViewGroup parent) {  
	        View view;  
	        // A null convertView means no recycled row is available, so a new one is inflated;
	        // otherwise the else branch rebinds every field of the reused view, because it still
	        // shows an earlier position's values.
	        if(convertView == null){  
	        	LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	            view = factory.inflate(R.layout.item, null); 
	            final TextView title=(TextView)view.findViewById(R.id.rzsj);  
	            title.setText(rzsj[position]);  
	            final TextView title1=(TextView)view.findViewById(R.id.rzjg);  
	            title1.setText(rzjg[position]);
	            // This is an exact string match, so only the literal 成功 gives green and every
	            // other value gives red.
	            if(rzjg[position].equals("成功")){
	            	title1.setTextColor(Color.GREEN);  
	            } else {
	            	title1.setTextColor(Color.RED);
	            }
	            
	            final TextView title2=(TextView)view.findViewById(R.id.bdjg);  
	            title2.setText(rzjg[position]);
	            if(rzjg[position].equals("成功")){
	            	title2.setTextColor(Color.GREEN);  
	            } else {
	            	title2.setTextColor(Color.RED);
	            }
	            
	            final TextView title3=(TextView)view.findViewById(R.id.htjg);  
	            title3.setText(htjg[position]);
	            if(htjg[position].equals("成功")){
	            	title3.setTextColor(Color.GREEN);  
	            } else {
	            	title3.setTextColor(Color.RED);
	            }
	            
	        } else{  
	            view = convertView;
	            final TextView title=(TextView)view.findViewById(R.id.rzsj);  
	            title.setText(rzsj[position]);
	            
	            final TextView title1=(TextView)view.findViewById(R.id.rzjg);
	            title1.setText(rzjg[position]);
	            title1.setTextColor(rzjg[position].equals("成功") ? Color.GREEN : Color.RED);
	            
	            final TextView title2=(TextView)view.findViewById(R.id.bdjg);  
	            title2.setText(rzjg[position]);
	            title2.setTextColor(rzjg[position].equals("成功") ? Color.GREEN : Color.RED);
	            
	            final TextView title3=(TextView)view.findViewById(R.id.htjg);  
	            title3.setText(htjg[position]);
	            title3.setTextColor(htjg[position].equals("成功") ? Color.GREEN : Color.RED);
	        }  
	        return view;  
	    }  
	}
}
