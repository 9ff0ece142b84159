/*
 * Opens this app's store link in whichever market MarketLinks detects: Amazon by ASIN, an
 * alternate market through its mapped URI, or otherwise Google Play. Each case passes an
 * app-scheme URI and a web URI to MarketLinks.openMarketLink.
 */
package com.mivorio.dev710560.app776656;

import android.content.Context;
import android.widget.Toast;

public class Market240272 {
    public void runIntent(Context context)
    {
        String marketLink = context.getApplicationContext().getResources().getString(R.string.Market240272_sublink);
        if (MarketLinks.isAmazonMarket())
        {
            String asin = MarketLinks.extractAsin(marketLink);
            // An empty ASIN means none could be extracted, so the user gets a toast instead.
            if (asin.length() > 0)
            {
                String amazonUri = "amzn://apps/" + asin;
                String httpUri = "http://www.amazon.com/gp/mas/dl/" + asin;
                MarketLinks.openMarketLink(context, amazonUri, httpUri);
            }
            else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketLinks.isAlternateMarket())
        {
            String uri = MarketLinks.getAlternateMarketUri(context, marketLink);
            // When the alternate market yields no URI, nothing opens and no message is shown.
            if (uri != null && !uri.equals(""))
            {
                MarketLinks.openMarketLink(context, uri, uri);
            }
        }
        else
        {
            String marketUri = "market://" + marketLink;
            // details? and developer? links go under the store's apps path over http, dev? goes
            // under apps over https, and anything else goes directly under store over http; for
            // example, details?id=x becomes .../store/apps/details?id=x.
            String httpUri = !(marketLink.startsWith("details?") || marketLink.startsWith("developer?"))
                ? marketLink.startsWith("dev?")
                    ? "https://play.google.com/store/apps/" + marketLink
                    : "http://play.google.com/store/" + marketLink
                : "http://play.google.com/store/apps/" + marketLink;
            MarketLinks.openMarketLink(context, marketUri, httpUri);
        }
    }
}
