/*
 * Arranges one video view per DVR channel into ViewPager pages, either one channel per page
 * (single layout) or up to four per page in a 2x2 grid (quad layout). The constructor installs the
 * adapter and size listener, initLoginInfo supplies the channel data, and once login info is
 * present each pager size change posts a message to the activity's handler: an init message the
 * first time, a reset message afterwards. initPagesAndChannelViews builds the pages and views, and
 * setViewsLayout then places the channels on them. selectedViewIndex is a 0-based channel index
 * shared by clicks, page changes and the snapshot, record, dome and status methods, which add 1
 * wherever DVR commands take channel numbers.
 */
package com.jalsaria.droidguard.ui;

import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.droidguard.ui.R;
import com.jalsaria.model.DVRLogin;
import com.jalsaria.model.EventInfo;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.interfaces.IFPSListener;
import com.jalsaria.utils.interfaces.ISDFullCallback;
import com.jalsaria.utils.interfaces.IScaleViewListener;
import com.jalsaria.view.ChannelView;
import com.jalsaria.view.DVRChannelView;

import java.util.ArrayList;

public class DVRPlayerController implements CustomViewPager.OnSizeChangedListener, IScaleViewListener, IFPSListener
{
	/**
	 * False means quad layout; each channel tap or setSelectedViewIndex call flips it.
	 */
	private boolean isSingleView = false; 
	private boolean isPortrait = true;
	private boolean isInitViews = false;
	/**
	 * One page container per channel; quad layout fills only the first ceil(channels/4) of them.
	 */
	private ArrayList<RelativeLayout> views;			//for ViewPager display
	private ArrayList<DVRChannelView> channels;
	/**
	 * Index i in drawChannels, channels and views always refers to the same channel i.
	 */
	private ArrayList<ChannelView> drawChannels;
	private DVRLiveActivity controlActivity;					//control activity
	/**
	 * 0-based channel index; in quad layout page changes set it to the first channel on the page.
	 */
	private int selectedViewIndex = 0;
	private DVRHttpCmder httpCmder;
	private DVRLogin loginInfo;
	private CustomViewPager pager;
	private static final int QUAD_NUM = 4;
	/**
	 * Set when pages are built; the upper bound checked by setSelectedViewIndex.
	 */
	private int channelNum;
	
	/**
	 * The adapter is set before any page exists, so its count stays 0 until
	 * initPagesAndChannelViews fills views.
	 */
	public DVRPlayerController(DVRLiveActivity activity, CustomViewPager pager)
	{
		views = new ArrayList<RelativeLayout>();
		channels = new ArrayList<DVRChannelView>();
		drawChannels = new ArrayList<ChannelView>();
		controlActivity = activity;
		this.pager = pager;
		this.pager.setListener(this);
		this.pager.setAdapter(new DVRPagerAdapter());
	}
	
	public void setPortrait(boolean bPortrait)
	{
		isPortrait = bPortrait;
	}
	
	@Override
	public void onPagerSizeChanged(int w, int h)
	{
		if(null!=loginInfo)
		{
			DebugMessage.getInstance().debug("OnPagerSizeChanged", 1);
			Message msg = new Message();
			// The first size change after login posts HANDLER_INIT_PAGE_CONTENTS once. Every later
			// size change posts HANDLER_RESET_VIEWS. Nothing is posted before initLoginInfo has set
			// loginInfo.
			if(!isInitViews)
			{
				msg.what = DVRLiveActivity.HANDLER_INIT_PAGE_CONTENTS;
				controlActivity.getHandler().sendMessage(msg);
				isInitViews = true;
			}
			else
			{
				msg.what = DVRLiveActivity.HANDLER_RESET_VIEWS;
				controlActivity.getHandler().sendMessage(msg);
			}
		}
	}
	
	public ArrayList<ChannelView> getChannelViews()
	{
		return drawChannels;
	}
	
	/**
	 * Must run before initPagesAndChannelViews or setViewsLayout, which both read loginInfo; until
	 * then, size changes post nothing.
	 */
	public void initLoginInfo(DVRHttpCmder cmder)
	{
		httpCmder = cmder;
		loginInfo = cmder.getLoginInfo();
	}
	/**
	 * Builds one page, one drawing ChannelView and one DVRChannelView wrapper per channel. Titles
	 * are looked up with 1-based channel numbers (i+1). The page listener is attached only after
	 * the lists are filled, because onPageSelected indexes drawChannels.
	 */
	public void initPagesAndChannelViews()
	{
		final int totalPage = loginInfo.getChannelNum();
		channelNum = totalPage;
		LayoutInflater inflater = controlActivity.getLayoutInflater();
		for(int i=0; i<totalPage; i++)
		{
			RelativeLayout aPageContent = (RelativeLayout)inflater.inflate(R.layout.viewpage_content, null);
			views.add(aPageContent);
			ChannelView aDrawChannel = new ChannelView(controlActivity);
			aDrawChannel.setFPSListener(this);
			aDrawChannel.index = i;
			aDrawChannel.init(null);
			drawChannels.add(aDrawChannel);
			DVRChannelView aChannel = new DVRChannelView(controlActivity);
			aChannel.setTitleText(loginInfo.getChannelTitle(i+1));
			aChannel.setChannelView(aDrawChannel);
			aChannel.setOnScaleListener(this);
			aChannel.setOnClickListener(clickOnChannel);
			// Returning true consumes the long press, so releasing it does not also fire
			// clickOnChannel.
			aChannel.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			channels.add(aChannel);
		}
		pager.setOnPageChangeListener(pagerListener);
		DebugMessage.getInstance().debug("page count is "+views.size(), 1);
	}
	
	/**
	 * bReset false empties every page and adds the channels again; true only gives the existing
	 * children new sizes.
	 */
	public void setViewsLayout(boolean bReset)
	{
		if(isSingleView)//set to single view
		{
			setSingleLayout(bReset);
		}
		else 				//set to quad view
		{
			//reset views		
			setQuadLayout(bReset);
			
		}
	}
	
	/**
	 * Each channel gets its own page at the pager's full width.
	 */
	private void setSingleLayout(boolean bReset)
	{
		if(!bReset)//if not reset, need to remove view first
		{
			removeAllViews();
		}
		
		final int imgWidth = pager.getWidth();
		// Portrait height is 3/4 of the width, with division first: width 1080 gives 270*3 = 810,
		// and 1081 also gives 810.
		int imgHeight = (imgWidth/4)*3;
		
		if(!isPortrait)//for landscape
		{
			imgHeight = pager.getHeight();
		}
		DebugMessage.getInstance().debug("imgWidth "+imgWidth+" imgHeight "+imgHeight, 32);
		for(int i=0; i<channels.size(); i++)
		{
			RelativeLayout aPage = views.get(i);
			DVRChannelView aChannel = channels.get(i);
			ChannelView aDrawChannel = drawChannels.get(i);
			aDrawChannel.setAutoSetScaleListener(true);
			aChannel.hideTime(false);//show time
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imgWidth,imgHeight);
			if(!bReset)
			{
				aPage.addView(aChannel, params);
			}
			else
			{
				aChannel.setLayoutParams(params);
			}
		}
		
		if(!bReset)
		{
			DebugMessage.getInstance().debug("(set)selectedViewIndex "+selectedViewIndex, 1);
			int shownPage = pager.getCurrentItem();
			// The adapter count changes with the layout, so the pager must be refreshed before
			// moving to the selected channel's page.
			pager.getAdapter().notifyDataSetChanged();
			pager.setCurrentItem(selectedViewIndex, false);
			// The page the pager already stands on is reported directly, since selecting it again
			// does not raise onPageSelected.
			if(selectedViewIndex == shownPage)
				controlActivity.onPageChanged(selectedViewIndex, isSingleView);
			
			controlActivity.onChangedToSingleView();
		}
	}
	
	/**
	 * Places channels four to a page. Page count is the ceiling of channels/4: 9 channels give 2
	 * pages plus 1, so 3, and the last page holds only channel 8.
	 */
	private void setQuadLayout(boolean bReset)
	{
		if(!bReset)//if not reset, need to remove view first
		{
			removeAllViews();
		}
		
		int realPages = loginInfo.getChannelNum()/QUAD_NUM;
		if(loginInfo.getChannelNum()%QUAD_NUM!=0)
		{
			realPages++;
		}
		
		//reset quad views
		int width = pager.getWidth();
		int height = pager.getHeight();
		
		int imgWidth = width/2;
		// Portrait cells are half the width, with a 3/4 height plus 40 for the title: width 1080
		// gives 540 and 135*3+40 = 445.
		int imgHeight = (imgWidth/4)*3+40;//add title height
		
		if(!isPortrait)//for lanscape
		{
			imgHeight = height/2;
		}
		
		for(int i=0; i<realPages; i++)
		{
			RelativeLayout aPage = views.get(i);
			for(int j=0; j<QUAD_NUM; j++)
			{
				int realViewIndex = i*QUAD_NUM+j;
				if(realViewIndex < loginInfo.getChannelNum())
				{
					DVRChannelView aChannel = channels.get(realViewIndex);
					drawChannels.get(realViewIndex).setAutoSetScaleListener(false);
					aChannel.hideTime(true);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imgWidth,imgHeight);
					// Slot j 0..3 maps to the grid: odd j goes to the right column and j 2 and 3
					// to the bottom row, which sits one pixel below the top row.
					if(j%2!=0)
					{
						params.leftMargin = imgWidth;
					}
					if(j>1)
					{
						params.topMargin = imgHeight+1;
					}
					if(!bReset)
					{
						aPage.addView(aChannel, params);
					}
					else
					{
						aChannel.setLayoutParams(params);
					}
				}
				else 
				{
					// Only the last page can run out of channels, so the rest of its slots are
					// skipped.
					break;
				}
				
			} 
		}
		if(!bReset)
		{
			pager.getAdapter().notifyDataSetChanged();//for view refresh
			// Shows the page that holds the selected channel: selected 6 gives page 6/4 = 1.
			pager.setCurrentItem(selectedViewIndex/QUAD_NUM,false);
			// Only index 0 is reported directly here; other pages are reported through
			// onPageSelected when the current item changes.
			if(selectedViewIndex == 0)
				controlActivity.onPageChanged(0, isSingleView);
			controlActivity.onChangedToQuadView();
		}
		
	}
	
	/**
	 * Empties every non-empty page, so each DVRChannelView has no parent before it is added to a
	 * page again (Android's addView rejects a child that already has one).
	 */
	private void removeAllViews()
	{
		for(int i=0; i<views.size(); i++)//remove all views
		{
			RelativeLayout aPage = views.get(i);
			if(aPage.getChildCount()>0)
			{
				aPage.removeAllViews();
				aPage.invalidate();
			}
		}
	}
	
	private View.OnClickListener clickOnChannel = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// v is one of the DVRChannelView wrappers, so its list position is its channel index.
			selectedViewIndex = channels.indexOf(v);//get selected index
			DebugMessage.getInstance().debug("selectedViewIndex "+selectedViewIndex, 1);
			isSingleView = !isSingleView;
			setViewsLayout(false);
		}
		
	};
	
	/**
	 * Its pages are the entries of views: one per channel in single layout, and the ceiling of
	 * views/4 in quad layout.
	 */
	class DVRPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			int ret;
			if(isSingleView)
			{
				ret = views.size();
			}
			else
			{
				ret = views.size()/QUAD_NUM;
				if(views.size()%QUAD_NUM!=0)
				{
					ret++;
				}
			}
			return ret;
		}
		
		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object obj)
		{
			return view == obj;
		}
		
		/**
		 * Returns the page view itself, which is why isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			((ViewPager)container).addView(views.get(position), 0);
			return views.get(position);
		}
		
		/**
		 * Besides detaching the page, releases the pixel buffers of its channels: one in single
		 * layout, up to four in quad, and the size check stops at the last channel.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			((ViewPager)container).removeView(views.get(position));
			if(isSingleView)
			{
				ChannelView aDrawChannel = drawChannels.get(position);
				aDrawChannel.releasePixel();
			}
			else
			{
				for(int i=position*QUAD_NUM; i<(position+1)*QUAD_NUM; i++)
				{
					if(i<drawChannels.size())
					{
						ChannelView aDrawChannel = drawChannels.get(i);
						aDrawChannel.releasePixel();
					}
				}
			}
		}
	}
	
	@Override
	public void onScaleStart( )
	{
		pager.setScaling(true);
	}
	
	@Override
	public void onScaleEnd( )
	{
		pager.setScaling(false);
	}
	
	/**
	 * Works only in single layout. The file name uses the 0-based index, so channel index 2 saves
	 * "dvr-ch2-<millis>.jpg".
	 */
	public void doSnapshot()
	{
		if(isSingleView)
		{
			//save current visible view
			ChannelView chView = drawChannels.get(selectedViewIndex);
			
			String fileName = "dvr-ch"+selectedViewIndex+"-"+System.currentTimeMillis()+".jpg";
			DebugMessage.getInstance().debug(fileName, 4);
			chView.saveSnapShot(fileName);
		}
	}
	
	public void doPause(boolean bPause)
	{
		//stop all channels
		for(ChannelView chView : drawChannels)
		{
			chView.setPause(bPause);
		}
	}
	
	public String getCurrentFPSandCodec()
	{
		ChannelView drawView = drawChannels.get(selectedViewIndex);
		StringBuffer retString = new StringBuffer(controlActivity.getResources().getString(R.string.Text_FPS));
		retString.append(drawView.getDrawFramesPerSec());
		retString.append("    "+controlActivity.getResources().getString(R.string.Text_Format));
		// Codec types other than 0, 1 and 2 leave nothing after the format label.
		switch(drawView.getCodecType())
		{
		case 0:
			retString.append("MJPEG");
			break;
		case 1:
			retString.append("MPEG4");
			break;
		case 2:
			retString.append("H264");
			break;
		}
		return retString.toString();
	}
	
	public String getCurrentResolution()
	{
		ChannelView drawView = drawChannels.get(selectedViewIndex);
		StringBuffer retString = new StringBuffer(controlActivity.getResources().getString(R.string.Text_Resolution));
		retString.append(drawView.getDecodedWidth());
		retString.append("x");
		retString.append(drawView.getDecodedHeight());
		return retString.toString();
	}
	
	/**
	 * IP camera channels are always enabled. Other channels need a non-zero dome protocol, and
	 * both lookups use the 1-based channel number.
	 */
	public boolean isDomeEnable()
	{
		boolean enable = true;
		if(!loginInfo.isIPCamChannel(selectedViewIndex+1)){//selectedViewIndex:0-based, DVR:1-based
    		int domeProtocol = loginInfo.getChannelDomeProtocol(selectedViewIndex+1);
    		if(domeProtocol == 0){//no dome protocol
    			enable = false;
    		}
    	}
		return enable;
	}
	
	public void sendDomeActionWhenDown(DomeActionEnum action)
	{
		httpCmder.sendDomeStart(selectedViewIndex+1, 50, action);
	}
	
	public void sendDomeActionWhenUp(DomeActionEnum action)
	{
		httpCmder.sendDomeStop(selectedViewIndex+1);
	}
	
	public void goPreset(int preset)
	{
		httpCmder.sendGoPreset(preset, selectedViewIndex+1);//selectedViewIndex:0-based, DVR:1-based
	}
	
	/**
	 * In quad layout this returns the page index, not a channel index: page 1 returns 1 while
	 * selectedViewIndex is 4.
	 */
	public final int getCurrentChannel()
	{
		return isSingleView?selectedViewIndex:pager.getCurrentItem();
	}
	
	public final boolean isSingleView()
	{
		return isSingleView;
	}

	@Override
	public void onNeedToSetBandWidthLow() 
	{
		httpCmder.setBandWidth(0);
	}
	
	private ViewPager.SimpleOnPageChangeListener pagerListener = new ViewPager.SimpleOnPageChangeListener()
	{
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
		
		@Override
		public void onPageSelected(int position)
		{
			super.onPageSelected(position);
			selectedViewIndex = position;
			if(!isSingleView)//for quad, index of the first channel on the page
			{
				// Page 2 in quad layout selects channel 8.
				selectedViewIndex = position*QUAD_NUM;
			}
			else 
			{
				// In single layout the page index equals the channel index, so the newly shown
				// channel is reset.
				ChannelView chView = drawChannels.get(selectedViewIndex);
				chView.reset();
			}
			
			DebugMessage.getInstance().debug("onPageSelected is "+selectedViewIndex, 1);
			DebugMessage.getInstance().debug("Position "+position, 1);
			controlActivity.onPageChanged(position, isSingleView);
		}
		
		@Override
		public void onPageScrollStateChanged(int state)
		{
			super.onPageScrollStateChanged(state);
		}
	};
	
	/**
	 * Takes a 1-based event channel (CH 3 gives index 2). Paging and touch clicks are turned off
	 * and the view's buffer is released. performClick still calls clickOnChannel, which selects
	 * this channel and flips the layout.
	 */
	public void setPBChannelForEvent(EventInfo event)
	{
		pager.setAllowPaging(false);
		int channel = event.getCH()-1;
		DVRChannelView view = channels.get(channel);
		ChannelView channelView = drawChannels.get(channel);
		
		channelView.releasePixel();
		view.setClickable(false);
		
		httpCmder.setInPBWhenEvent();
		view.performClick();
	}
	
	/**
	 * Turns paging and touch clicks back on for the selected channel; the layout itself is not
	 * flipped back here.
	 */
	public void returnLiveFromEvent()
	{
		DVRChannelView view = channels.get(selectedViewIndex);
		view.setClickable(true);
		pager.setAllowPaging(true);
	}
	
	/**
	 * Takes a 1-based channel and ignores values outside 1..channelNum: 3 selects index 2. Like a
	 * tap, it flips the layout.
	 */
	public void setSelectedViewIndex(int index){
		
		if(index>=1 && index <=channelNum)
		{
			selectedViewIndex=index-1;
			isSingleView = !isSingleView;
			setViewsLayout(false);
		}
	}
	
	public boolean isRecord(){
		// Only this getter guards the empty list; the other per-channel methods expect the pages
		// to be built.
		return drawChannels.size()==0?false:drawChannels.get(selectedViewIndex).isRecord();
	}
	
	public void setRecord(boolean bRecord){
		drawChannels.get(selectedViewIndex).setRecord(bRecord);
	}
	
	public void setRecordFileName(String fileName){
		drawChannels.get(selectedViewIndex).setRecordFileName(fileName);
	}
	
	public void recordStream(){
		drawChannels.get(selectedViewIndex).recordStream();
	}
	
	public void recordStart(ISDFullCallback cb){
		drawChannels.get(selectedViewIndex).recordStart(cb);
	}
	
	public boolean isRecordingNow(){
		return drawChannels.get(selectedViewIndex).isRecordingNow();
	}
	
	public void setAudioStatus(boolean bAudioOn){
		drawChannels.get(selectedViewIndex).setAudioStatus(bAudioOn);
	}
	
	public boolean isRecordTimeTooShort()
	{
		return drawChannels.get(selectedViewIndex).isRecordTimeTooShort();
	}
}
