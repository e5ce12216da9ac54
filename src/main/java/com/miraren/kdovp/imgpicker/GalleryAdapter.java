/*
 * Supplies the cells for a list of CTImageInfo items. Items of type 1 show a fixed "add" drawable,
 * and the others are loaded from disk with Glide, using the edited path when it is non-empty and
 * the original path otherwise. The selection is the static selectedPosition, shared by every
 * instance. getView draws the accent border on that position, and its click handler moves the
 * selection, clears the visible borders and reports the chosen item to an ItemSelectionListener
 * taken from the Context. The animating flag and the stored rotation make the load callback
 * animate only the selected cell from that angle, and each list-replacing method resets the flag.
 */
package com.miraren.kdovp.imgpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.BaseAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter
{
	/**
	 * Static and reassigned by every constructor, so it always holds the inflater of the most
	 * recently built adapter's Context.
	 */
	private static LayoutInflater inflater = null;
	Context context;
	ArrayList<CTImageInfo> images = new ArrayList<>();
	/**
	 * -1 means nothing is selected; because the field is static, the value outlives a single
	 * adapter and is shared between instances.
	 */
	public static int selectedPosition = -1;
	private boolean selectable = true;
	private boolean animating = false;
	private ItemSelectionListener listener;
	/**
	 * Start angle of the turn played on the selected cell while animating is true; set only
	 * through setAnimatingWithRotation.
	 */
	private float rotation = 0;

	public interface ItemSelectionListener
	{
		void onImageSelected(CTImageInfo image);
		void initDrawer();
		void setupDrawerToggle(int position);
	}

	public class ViewHolder
	{
		RoundedImageView imageView;
	}

	public GalleryAdapter( Context context )
	{
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		initListener( context );
	}

	GalleryAdapter( Context context, ArrayList<CTImageInfo> images )
	{
		this.context = context;
		this.images = images;
		inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		initListener( context );
	}

	/**
	 * When the Context does not implement ItemSelectionListener the cast fails and listener stays
	 * null, which is why every call through it is guarded by a null check.
	 */
	private void initListener(Context context)
	{
		try
		{
			listener = (ItemSelectionListener) context;
		} catch (ClassCastException e)
		{

		}
	}

	/**
	 * Keying the Glide request on the file's last-modified time means a file rewritten at the same
	 * path gets a new cache key and is reloaded rather than served stale.
	 */
	private void loadImage(final CTImageInfo image, final RoundedImageView imageView, final int position, String filePath )
	{
		final File file = new File( filePath );
		Glide.with(context).load( filePath ).asBitmap()
				.listener(new RequestListener<String, Bitmap>()
				{
					@Override
					public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource)
					{
						AnimationSet animationSet;

						// Outside an animation the bitmap is turned straight to its saved rotation
						// with a zero duration, so every cell shows its stored orientation.
						if ( !isAnimating() )
							animationSet = AppUtils.createRotateAnimation( 0.0f, image.rotation, 0 );
						else
						{
							// During an animation only the selected cell turns; returning false
							// still lets Glide put the bitmap into the other cells.
							if (position != selectedPosition)
								return false;

							long duration = 100;
							// A turn from 270 to 360 ends at the same orientation as 0 but moves
							// 90 degrees forward, where 270 to 0 would spin 270 degrees back.
							if (rotation == 270.0f)
								animationSet = AppUtils.createRotateAnimation( rotation, 360.0f, duration );
							else
								animationSet = AppUtils.createRotateAnimation( rotation, image.rotation, duration );
						}
						imageView.startAnimation( animationSet );
						return false;
					}

					@Override
					public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource)
					{
						if (listener != null)
							listener.setupDrawerToggle(position);
						// Returning true marks the failure as handled, so Glide does not apply its
						// own error handling to the view.
						return true;
					}
				})
				.dontAnimate().signature(new MediaStoreSignature("", file.lastModified(), 0)).into( imageView );
	}

	private void clearSelectionBorder(ViewHolder imageHolder)
	{
		imageHolder.imageView.setSelected( false );
		imageHolder.imageView.setBorderColor(Color.WHITE);
	}

	public ArrayList<CTImageInfo> getImages()
	{
		return images;
	}

	/**
	 * Refills the existing list object instead of swapping the reference, so a list obtained
	 * earlier from getImages sees the new contents; the view is refreshed even when the copy
	 * throws.
	 */
	public void replaceImages(ArrayList<CTImageInfo> imageList)
	{
		try
		{
			(images).clear();
			(images).addAll(imageList);
			setAnimating(false);
		}
		catch ( Exception e )
		{
			AppUtils.logError( context, "Gallery Adapter add images error:", e );
		}
		notifyDataSetChanged();
	}

	/**
	 * selectedImageIndex must be -1 or a valid index into imageList, because it is read straight
	 * back through images.get.
	 */
	public void setImagesWithSelection(ArrayList<CTImageInfo> imageList, int selectedImageIndex)
	{
		setAnimating(false);
		images = imageList;
		selectedPosition = selectedImageIndex;
		if ( listener != null && selectedPosition != -1)
			listener.onImageSelected( images.get(selectedPosition) );
		notifyDataSetChanged();
	}

	public void setAnimating( boolean flag )
	{
		animating = flag;
	}

	public void setAnimatingWithRotation( boolean flag, float rotation )
	{
		animating = flag;
		this.rotation = rotation;
	}

	public int getSelectedPosition()
	{
		return selectedPosition;
	}

	/**
	 * Swaps the list reference but keeps selectedPosition, so the caller must keep the old index
	 * meaningful for the new list.
	 */
	public void updateImages(ArrayList<CTImageInfo> imageList)
	{
		setAnimating(false);
		images = imageList;
		notifyDataSetChanged();
	}

	/**
	 * Requires a valid selectedPosition: the file at the item's editedPath is deleted before the
	 * item leaves the list.
	 */
	public void removeSelectedImage()
	{
		AppUtils.deleteFileAtPath( images.get(selectedPosition).editedPath );

		images.remove( selectedPosition );
		// When the last item is removed, the selection moves back by one. The list becoming empty
		// gives -1, and the method notifies and returns.
		if (selectedPosition >= images.size())
			selectedPosition--;

		if (selectedPosition == -1)
		{
			notifyDataSetChanged();
			return;
		}

		// If the selection lands on an "add" placeholder that is not first, it steps back one,
		// e.g. [a, b, add] with b selected becomes [a, add] with index 1, then 0 (a).
		if ( selectedPosition > 0 && images.get(selectedPosition).imageType == 1 )
			selectedPosition--;

		if ( listener != null )
			listener.onImageSelected( images.get(selectedPosition) );

		notifyDataSetChanged();
	}

	public boolean isSelectable()
	{
		return selectable;
	}

	public boolean isAnimating()
	{
		return animating;
	}

	@Override
	public int getCount()
	{
		return images.size();
	}

	@Override
	public Object getItem(int position)
	{
		return images.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		ViewHolder imageHolder;
		// A recycled view already carries its ViewHolder as its tag, so the child lookup runs only
		// when a cell is first inflated.
		if ( convertView == null )
		{
			convertView = inflater.inflate(R.layout.item_img_picker, parent, false);
			imageHolder = new ViewHolder();
			imageHolder.imageView = convertView.findViewById(R.id.img_item);
			convertView.setTag(imageHolder);
		} else
			imageHolder = (ViewHolder) convertView.getTag();

		final ViewHolder holder = imageHolder;
		final CTImageInfo imageInfo = images.get(position);

		// item type 1 is the "add image" placeholder
		if ( imageInfo.imageType == 1 )
			AppUtils.loadImageInto( context, R.drawable.add, holder.imageView, 60, 60 );
		else
		{
			final String filePath = imageInfo.editedPath.length() != 0 ? imageInfo.editedPath : imageInfo.originalPath;
			loadImage( imageInfo, holder.imageView, position, filePath );
		}
		if ( isSelectable() )
		{
			if (position == selectedPosition)
				holder.imageView.setBorderColor(context.getResources().getColor(R.color.colorAccent));
			else
				clearSelectionBorder(holder);

			holder.imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Tapping the placeholder removes it and asks the listener to set up its
					// drawer instead of selecting anything.
					if (images.get(position).imageType == 1)
					{
						images.remove( position );
						if ( listener != null )
							listener.initDrawer();
						notifyDataSetInvalidated();
						return;
					}

					if ( selectedPosition != -1 )
					{
						// getChildAt counts only the visible children, so every visible child's
						// border is cleared; off-screen items are rebound in getView.
						for ( int i = 0; i < parent.getChildCount(); i++ )
						{
							ViewHolder selectedViewHolder = (ViewHolder) parent.getChildAt( i ).getTag();
							clearSelectionBorder( selectedViewHolder );
						}
					}

					holder.imageView.setBorderColor(context.getResources().getColor(R.color.colorAccent));

					// The position captured when the cell was bound becomes the shared selection,
					// which the next getView pass uses to draw the border.
					selectedPosition = position;
					if ( listener != null )
						listener.onImageSelected( imageInfo );
				}
			});
		} else
			holder.imageView.setClickable(false);

		return convertView;
	}
}
