/*
 * Reads an HTML page from the app assets on a background loader and shows it in a web view, hiding
 * the progress bar once the load ends. The asset path comes from a template in the arguments under
 * f_n_t, filled with the device language code, with English as the fallback.
 */
package com.ralratra.fragment;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.util.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/*
	UI component showing a localized html page from the assets
*/
public class HtmlReviewFragment extends Fragment {
	/**
	 * Runs loadHtml off the main thread, reading the template from the fragment arguments when the
	 * load starts.
	 */
	private class HtmlGettingLoaderListener implements LoaderManager.LoaderCallbacks<String> {
		@Override
		public Loader<String> onCreateLoader(int id, Bundle args) {
			Loader<String> loader = new BaseLoader<String>(activity) {
				@Override
				public String loadInBackground() {
					Bundle arguments = getArguments();
					String fileNameTemplate = arguments.getString("f_n_t");
					return loadHtml(fileNameTemplate);
				}
			};
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<String> loader, String html) {
			htmlLoadProgress.setVisibility(View.GONE);
			// The html is null when no asset could be read; the progress bar is hidden either way.
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}

		@Override
		public void onLoaderReset(Loader<String> loader) {

		}
	}

	/**
	 * Id of the only loader this fragment starts.
	 */
	final private int HTML_GETTING_LOADER_ID = 0;

	private Activity activity;
	@SuppressWarnings("FieldCanBeLocal")
	private ProgressBar htmlLoadProgress;
	@SuppressWarnings("FieldCanBeLocal")
	private WebView webView;

	private LoaderManager loaderManager;
	private HtmlGettingLoaderListener htmlGettingLoaderListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_html_review, container, false);
		webView = (WebView) view.findViewById(R.id.webView);
		htmlLoadProgress = (ProgressBar) view.findViewById(R.id.htmlLoadProgress);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		Resources resources = getResources();
		webView.setBackgroundColor(resources.getColor(R.color.htmlReviewBackground));

		loaderManager = getLoaderManager();
		htmlGettingLoaderListener = new HtmlGettingLoaderListener();
		// initLoader reuses a loader that already exists for this id, so after a configuration
		// change its result is delivered again instead of the file being read twice.
		loaderManager.initLoader(HTML_GETTING_LOADER_ID, null, htmlGettingLoaderListener);
	}

	/**
	 * The template holds one %s for the language code, e.g. x_%s.html becomes x_de.html for
	 * German, and x_en.html when that asset is missing. Any other read failure is printed and null
	 * is returned.
	 */
	private String loadHtml(String filePathTemplate) {
		String html = null;
		InputStream inputStream = null;
		AssetManager assetManager = activity.getAssets();
		try {
			// fall back to the english page when there is none for the current language
			try {
				Locale locale = Locale.getDefault();
				inputStream = assetManager.open(String.format(filePathTemplate, locale.getLanguage()));
			} catch (FileNotFoundException exc) {
				inputStream = assetManager.open(String.format(filePathTemplate, "en"));
			}
			html = IOUtils.toString(inputStream);
		} catch (IOException exc) {
			exc.printStackTrace();
		} finally {
			// The stream is closed whichever way reading ended; a failure to close is only
			// printed.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException exc) {
					exc.printStackTrace();
				}
			}
		}
		return html;
	}
}
