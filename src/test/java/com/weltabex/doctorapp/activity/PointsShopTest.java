/*
 * Robolectric tests for points exchange reached from the 我的 tab: the shop grid and banners, the
 * points summary and history, exchanging a gift against the stub server, gifts that cannot be
 * exchanged, and exchange records. The helpers stack: myTab signs in and selects the tab, shop
 * opens the shop and waits for goods, gift opens one grid cell's detail, and points opens the
 * history. Each helper waits for a field to fill before returning. Tests that change data do it
 * through putSeed or the static Commbean.MyIntegration before the screen opens.
 */
package com.weltabex.doctorapp.activity;

import static com.weltabex.doctorapp.AppRun.*;
import static com.weltabex.doctorapp.activity.EventsDetailTest.text;
import static com.weltabex.doctorapp.fragment.EventsStudyTest.rowText;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.fragment.EventsStudyTest;
import com.weltabex.doctorapp.util.Commbean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** 我的 → 积分兑换: points, the gift shop, exchanges and their records. */
@RunWith(RobolectricTestRunner.class)
public class PointsShopTest {

  /** Signs in and opens the 我的 tab. */
  static HomeActivity myTab() {
    HomeActivity home = signIn(HomeActivity.class);
    FragmentTabHost tabs = home.findViewById(android.R.id.tabhost);
    // Tab child 3 is the fourth tab; the settle lets its fragment attach before callers click into
    // it.
    tabs.getTabWidget().getChildAt(3).performClick();
    settle(100);
    return home;
  }

  static GridView goods(IntegrationExchangeActivity shop) {
    GridView grid = shop.findViewById(R.id.goods_gridview);
    // The adapter is null until the goods arrive, so it is null-checked before its count.
    waitUntil("the goods", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
    return grid;
  }

  static IntegrationExchangeActivity shop(HomeActivity home) {
    click(home, R.id.integration_exchange_lout);
    IntegrationExchangeActivity shop = follow(IntegrationExchangeActivity.class);
    goods(shop);
    return shop;
  }

  /** The gift in the given cell of the shop's grid, loaded. */
  static GoodsDetailActivity gift(IntegrationExchangeActivity shop, int cell) {
    GridView grid = goods(shop);
    // The cell view is built by the adapter and clicked directly, as with the event list.
    grid.getAdapter().getView(cell, null, grid).performClick();
    GoodsDetailActivity gift = follow(GoodsDetailActivity.class);
    waitUntil("the gift", () -> text(gift, R.id.integration_number).length() > 0);
    return gift;
  }

  static IntegrationDetailActivity points(IntegrationExchangeActivity shop) {
    click(shop, R.id.integration_lout);
    IntegrationDetailActivity points = follow(IntegrationDetailActivity.class);
    ListView list = points.findViewById(R.id.balance_detail);
    // The history rows and the balance are waited for together, since they may arrive separately.
    waitUntil("the points history", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0
        && text(points, R.id.my_integration).length() > 0);
    return points;
  }

  @Test
  public void shopShowsPointsBannersAndGoods() {
    IntegrationExchangeActivity shop = shop(myTab());
    // shop() waits only for the goods, so the points label gets its own wait.
    waitUntil("the points", () -> text(shop, R.id.integration_number).equals("600"));
    GridView grid = goods(shop);
    assertEquals(3, grid.getAdapter().getCount());
    View cell = grid.getAdapter().getView(0, null, grid);
    assertEquals("医学词典", ((TextView) cell.findViewById(R.id.goods_name)).getText().toString());
    assertEquals("200积分", ((TextView) cell.findViewById(R.id.integration_number)).getText().toString());

    ViewPager banners = find(shop.findViewById(R.id.view_pager_content), ViewPager.class);
    waitUntil("the banners", () -> banners != null && banners.getChildCount() == 2);
    // l_points holds the page indicators, two to match the two banner pages.
    assertEquals(2, ((LinearLayout) shop.findViewById(R.id.l_points)).getChildCount());
    Map<String, String> opened = new HashMap<>();
    // Each banner is clicked and the intent it started is read. A web banner carries "url" and a
    // gift banner "goods_id", so the map pairs each target screen's short class name with that
    // value.
    for (int i = 0; i < banners.getChildCount(); i++) {
      banners.getChildAt(i).performClick();
      Intent next = nextIntent();
      opened.put(next.getComponent().getShortClassName(), next.hasExtra("url") ? next.getStringExtra("url") : next.getStringExtra("goods_id"));
    }
    // Short class names are relative to the package, hence the leading dot.
    assertEquals("2", opened.get(".activity.GoodsDetailActivity"));
    assertTrue(opened.get(".activity.CaseSummaryWebActivity").endsWith("event.html"));

    cell.performClick();
    assertEquals("1", follow(GoodsDetailActivity.class).getIntent().getStringExtra("goods_id"));
  }

  @Test
  public void pointsSummaryAndHistory() {
    IntegrationDetailActivity points = points(shop(myTab()));
    assertEquals("600", text(points, R.id.my_integration));
    assertEquals("200", text(points, R.id.pay_text));
    // Income shows a plus sign and spending none; 800 − 200 gives the 600 balance.
    assertEquals("+800", text(points, R.id.income_text));
    ListView list = points.findViewById(R.id.balance_detail);
    assertEquals(3, list.getAdapter().getCount());
    assertEquals("兑换医学词典", rowText(list, 0, R.id.category));
    assertEquals("-200", rowText(list, 0, R.id.change_amount));
    assertEquals("+300", rowText(list, 1, R.id.change_amount));
  }

  @Test
  public void exchangeAGiftAndTheServerRefusesMoreThanThePoints() {
    IntegrationExchangeActivity shop = shop(myTab());
    waitUntil("the points", () -> text(shop, R.id.integration_number).equals("600"));
    GoodsDetailActivity gift = gift(shop, 0);
    assertEquals("200", text(gift, R.id.integration_number));
    assertEquals("最新版英汉医学词典一本。", text(gift, R.id.goods_introduction));
    Button exchange = gift.findViewById(R.id.exchange_btn);

    // An empty quantity changes the button text to 数量不能为空 and disables it.
    type(gift, R.id.number_text, "");
    assertEquals("数量不能为空", exchange.getText().toString());
    assertFalse(exchange.isEnabled());
    type(gift, R.id.number_text, "1");
    // add_btn raises the quantity from 1 to 2, so the confirm reads 2 × 200 = 400 points.
    click(gift, R.id.add_btn);
    assertEquals("立即兑换", exchange.getText().toString());
    click(gift, R.id.exchange_btn);
    assertEquals("使用400积分兑换医学词典 x2",
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
    ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn).performClick();
    waitUntil("the exchange", () -> "兑换成功".equals(toast()));
    assertEquals("已兑换", exchange.getText().toString());

    // 200 are left; the screen still counts 600, so the server has the last word.
    click(gift, R.id.exchange_btn);
    // Quantity 2 again costs 400 against the 200 left; only the server refuses, with 积分不足.
    ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn).performClick();
    waitUntil("the refusal", () -> "积分不足".equals(toast()));

    IntegrationDetailActivity points = points(shop);
    // 600 − 400 = 200, and the newest history row is the −400 exchange, so the refused attempt
    // recorded nothing.
    assertEquals("200", text(points, R.id.my_integration));
    assertEquals("-400", rowText(points.findViewById(R.id.balance_detail), 0, R.id.change_amount));
  }

  @Test
  public void aGiftBeyondThePointsOrNotYetOnSaleCannotBeExchanged() {
    IntegrationExchangeActivity shop = shop(myTab());
    waitUntil("the points", () -> text(shop, R.id.integration_number).equals("600"));
    Button over = gift(shop, 1).findViewById(R.id.exchange_btn);
    // Cell 1 is refused on the detail screen itself: the button says 积分不足 and is disabled before
    // any request.
    assertEquals("积分不足", over.getText().toString());
    assertFalse(over.isEnabled());

    GoodsDetailActivity ready = gift(shop, 2);
    assertEquals("即将上线", ((Button) ready.findViewById(R.id.exchange_btn)).getText().toString());
    // A gift not yet on sale also locks the quantity controls, not just the button.
    assertFalse(ready.findViewById(R.id.add_btn).isEnabled());
    assertFalse(ready.findViewById(R.id.number_text).isEnabled());
  }

  @Test
  public void aGiftOpensWhenThePointsHaveNotLoaded() {
    HomeActivity home = myTab();
    // Clearing the cached points and removing "points" from the wallet keyed "1" leaves neither
    // the cache nor the server with a balance.
    Commbean.MyIntegration = null;
    EventsStudyTest.putSeed("wallets", wallets -> wallets.getAsJsonObject().getAsJsonObject("1").remove("points"));
    click(home, R.id.integration_exchange_lout);
    IntegrationExchangeActivity shop = follow(IntegrationExchangeActivity.class);
    GoodsDetailActivity gift = gift(shop, 0);
    assertEquals("", text(shop, R.id.integration_number));
    // The shop's points label stays empty, yet the gift still offers 立即兑换 instead of treating the
    // missing points as zero.
    assertEquals("立即兑换", ((Button) gift.findViewById(R.id.exchange_btn)).getText().toString());
  }

  @Test
  public void exchangeRecordsAndOneRecord() {
    IntegrationExchangeActivity shop = shop(myTab());
    click(shop, R.id.exchange_lout);
    ExchangeGoodsActivity records = follow(ExchangeGoodsActivity.class);
    ListView list = records.findViewById(R.id.pullrefresh);
    waitUntil("the records", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    assertEquals(1, list.getAdapter().getCount());
    assertEquals("医学词典", rowText(list, 0, R.id.goods_name));
    assertEquals("200积分", rowText(list, 0, R.id.integration_number));
    // The quantity is shown with a leading space.
    assertEquals(" x1", rowText(list, 0, R.id.goods_number));
    assertEquals("已处理", rowText(list, 0, R.id.status));

    list.getAdapter().getView(0, null, list).performClick();
    ExchangeGoodsDetailActivity record = follow(ExchangeGoodsDetailActivity.class);
    waitUntil("the record", () -> text(record, R.id.goods_number).length() > 0);
    // The record's detail prefixes the quantity with 数量.
    assertEquals("数量 x1", text(record, R.id.goods_number));
    assertEquals("200", text(record, R.id.integration_number));
    assertEquals("最新版英汉医学词典一本。", text(record, R.id.goods_introduction));
  }
}
