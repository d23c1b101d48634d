/*
 * Pager adapter whose pages are described by PageDescriptors; it adds lookup of pages by title and
 * builds a channel or query fragment for each page from its title. Several overrides only delegate
 * to the base class.
 */
package net.ralbero.mchat.adapter;

import android.app.Fragment;
import android.app.FragmentManager;

import com.commonsware.cwac.pager.ArrayPagerAdapter;
import com.commonsware.cwac.pager.PageDescriptor;

import java.util.ArrayList;

import net.ralbero.mchat.view.fragment.ChannelFragment;
import net.ralbero.mchat.view.fragment.QueryFragment;

public class MyPagerAdapter extends ArrayPagerAdapter {


    public MyPagerAdapter(FragmentManager mgr, ArrayList<PageDescriptor> pages) {
        super(mgr, pages);
    }

    @Override
    public String getPageTitle(int position){
        return super.getPageTitle(position);
    }

    @Override
    public void remove(int position){
        super.remove(position);
    }

    /**
     * Case-insensitive search that returns the first matching position, or -1 when no page title
     * matches.
     */
    public int indexOfTitle(String title){

        for(int i=0; i<getCount(); i++){
            if(getPageTitle(i).equalsIgnoreCase(title)){
                return i;
            }
        }

        return -1;

    }

    /**
     * Titles in page order; empty when there are no pages.
     */
    public ArrayList getTitles(){

        ArrayList titles = new ArrayList(getCount());

        for(int i=0; i<getCount(); i++){
            titles.add(getPageTitle(i));
        }

        return titles;

    }

    /**
     * A NullPointerException from the base count is reported as zero pages, so the title loops
     * above then run no iterations.
     */
    @Override
    public int getCount(){
        int count=0;

        try{
            count = super.getCount();
        }catch(NullPointerException ex){
            return count;
        }

        return count;
    }

    @Override
    public void add(PageDescriptor page){
        super.add(page);
    }

    /**
     * Titles starting with "#" become ChannelFragments and all others QueryFragments, each created
     * with the title as its argument.
     */
    @Override
    protected Fragment createFragment(PageDescriptor page) {

        String title = page.getTitle();

        if(title.equalsIgnoreCase("#ChatGratis")){
            return (ChannelFragment.newInstance(title));
        }

        if(title.startsWith("#")){
            return (ChannelFragment.newInstance(title));
        }else{
            return (QueryFragment.newInstance(title));
        }

    }

}
