/*
 * Robolectric tests of the wallet and of withdrawing to a bank card. wallet() opens the wallet
 * from the my tab and waits for the balance and its list, withdraw() opens the withdraw page from
 * it and waits until the card and the identity-check outcome are in, and idCard rewrites the
 * seeded first user's id_card status so the next withdraw visit sees it. The tests read the
 * balance and its changes, withdraw 100 with an SMS code and see the balance drop, check the toast
 * for each missing or too-small field, and walk the identity statuses that enable or block
 * withdrawal.
 */
package com.weltabex.doctorapp.activity;

import static com.weltabex.doctorapp.AppRun.*;
import static com.weltabex.doctorapp.activity.EventsDetailTest.text;
import static com.weltabex.doctorapp.fragment.EventsStudyTest.rowText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.View.BankCardView;
import com.weltabex.doctorapp.entity.Authenticate;
import com.weltabex.doctorapp.fragment.EventsStudyTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AppServer;

/** 我的 → 钱包: the balance, its changes, and withdrawing to a bank card. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

  static WalletActivity wallet(HomeActivity home) {
    click(home, R.id.wallet_lout);
    WalletActivity wallet = follow(WalletActivity.class);
    ListView list = wallet.findViewById(R.id.balance_detail);
    // Both the list and the balance text load asynchronously, so the wait holds until the list has
    // rows and the balance is non-empty.
    waitUntil("the balance", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0
        && text(wallet, R.id.my_balance).length() > 0);
    return wallet;
  }

  /** 提现 from the wallet, with the account and the identity check answered. */
  static WithdrawCashActivity withdraw(WalletActivity wallet) {
    // Clearing earlier dialogs keeps one from a previous visit from passing the identity-check
    // wait below.
    ShadowDialog.reset();
    click(wallet, R.id.title_right_btn);
    WithdrawCashActivity cash = follow(WithdrawCashActivity.class);
    waitUntil("the account", () -> text(cash, R.id.card_number).length() > 0);
    // The check ends either with the button clickable or with a notice dialog, depending on the
    // seeded identity status.
    waitUntil("the identity check", () -> cash.findViewById(R.id.do_cash_btn).isClickable()
        || ShadowDialog.getLatestDialog() != null);
    return cash;
  }

  static void idCard(String status) {
    // Only the first entry of the seeded "users" array is changed, and it takes effect on the next
    // request, so it must run before withdraw().
    EventsStudyTest.putSeed("users", users -> users.getAsJsonArray().get(0).getAsJsonObject()
        .getAsJsonObject("id_card").addProperty("status", status));
  }

  @Test
  public void balanceAndItsChanges() {
    WalletActivity wallet = wallet(PointsShopTest.myTab());
    assertEquals("1100.00", text(wallet, R.id.my_balance));
    ListView list = wallet.findViewById(R.id.balance_detail);
    // Three changes, the first a withdrawal of 300.00 and the second an income of 600.00.
    assertEquals(3, list.getAdapter().getCount());
    assertEquals("提现", rowText(list, 0, R.id.category));
    assertEquals("-300.00", rowText(list, 0, R.id.change_amount));
    assertEquals("+600.00", rowText(list, 1, R.id.change_amount));
    assertEquals("提现", text(wallet, R.id.title_right_btn));
  }

  @Test
  public void withdrawToTheCardWithAnSmsCode() {
    HomeActivity home = PointsShopTest.myTab();
    WithdrawCashActivity cash = withdraw(wallet(home));
    assertEquals("6222 0202 0011 2233 445", text(cash, R.id.card_number));
    assertEquals("账户姓名     张明", text(cash, R.id.account_name));
    assertEquals("可提现金额1100.00元", ((EditText) cash.findViewById(R.id.cash_gold)).getHint().toString());
    assertTrue(cash.findViewById(R.id.do_cash_btn).isClickable());

    click(cash, R.id.doctor_service_agreement);
    DoctorServiceAgreementActivity agreement = follow(DoctorServiceAgreementActivity.class);
    waitUntil("the agreement", () -> text(agreement, R.id.rules_text).startsWith("提现服务协议"));

    click(cash, R.id.cash_get_code_btn);
    waitUntil("the SMS code", () -> AppServer.lastCode(MOBILE) != null);
    type(cash, R.id.cash_gold, "100");
    type(cash, R.id.code_text, AppServer.lastCode(MOBILE));
    click(cash, R.id.do_cash_btn);
    // The request is asynchronous, so the test polls for the alert titled 申请成功.
    waitUntil("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
        && "申请成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

    WalletActivity again = wallet(home);
    // 1100.00 - 100.00 = 1000.00, and the new withdrawal is now the first row.
    assertEquals("1000.00", text(again, R.id.my_balance));
    assertEquals("-100.00", rowText(again.findViewById(R.id.balance_detail), 0, R.id.change_amount));
  }

  @Test
  public void eachMissingOrTooSmallFieldHasItsToast() {
    WithdrawCashActivity cash = withdraw(wallet(PointsShopTest.myTab()));
    String card = text(cash, R.id.card_number);
    // Each row fills card, amount and code and names the toast expected; the checks run in that
    // order, with 0 below the 1 yuan minimum and 5 above it, so the last row reaches the code
    // check.
    String[][] steps = {
        {"", "", "", "银行卡卡号不能为空"},
        {card, "", "", "请输入提现金额"},
        {card, "0", "", "提现金额需大于或等于1元"},
        {card, "5", "", "验证码不能为空"},
    };
    for (String[] step : steps) {
      type(cash, R.id.card_number, step[0]);
      type(cash, R.id.cash_gold, step[1]);
      type(cash, R.id.code_text, step[2]);
      click(cash, R.id.do_cash_btn);
      assertEquals(step[3], toast());
    }
    // A wrong code reaches the server, which answers with its message.
    type(cash, R.id.code_text, "000000");
    click(cash, R.id.do_cash_btn);
    waitUntil("the refusal", () -> "验证码错误或已过期".equals(toast()));
  }

  @Test
  public void anAmountTooLargeForAnIntGoesToTheServer() {
    WithdrawCashActivity cash = withdraw(wallet(PointsShopTest.myTab()));
    // 10000000000 is larger than the int maximum of 2147483647; the request still goes out and the
    // refusal is the server's over-balance message.
    type(cash, R.id.cash_gold, "10000000000");
    type(cash, R.id.code_text, "000000");
    click(cash, R.id.do_cash_btn);
    waitUntil("the refusal", () -> "提现金额超过可提现余额".equals(toast()));
  }

  @Test
  public void theIdentityCheckGatesWithdrawal() {
    WalletActivity wallet = wallet(PointsShopTest.myTab());
    // The status changes before withdraw() opens the page, so the page reads 'unchecked'.
    idCard("unchecked");
    WithdrawCashActivity cash = withdraw(wallet);
    Dialog notice = ShadowDialog.getLatestDialog();
    assertEquals("缴税通知", ((TextView) notice.findViewById(R.id.dialog_title)).getText().toString());
    assertFalse(cash.findViewById(R.id.do_cash_btn).isClickable());
    assertEquals(View.VISIBLE, cash.findViewById(R.id.verified_hint_lout).getVisibility());
    notice.findViewById(R.id.sure_btn).performClick();
    Intent verify = nextIntent();
    assertEquals(NameVerifiedActivity.class.getName(), verify.getComponent().getClassName());
    // The notice's confirm button opens name verification with the current Authenticate passed
    // under "authenticate".
    assertEquals("unchecked", ((Authenticate) verify.getSerializableExtra("authenticate")).getStatus());
    // A RESULT_OK answer from verification makes the withdraw button clickable again.
    shadowOf(cash).receiveResult(verify, Activity.RESULT_OK, null);
    assertTrue(cash.findViewById(R.id.do_cash_btn).isClickable());

    idCard("failed");
    cash = withdraw(wallet);
    assertEquals("实名认证未通过", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
    assertEquals(cash.getString(R.string.verified_status_hint), text(cash, R.id.withdraw_verified_hint));
    assertFalse(cash.findViewById(R.id.do_cash_btn).isClickable());

    // While the check is in progress, withdrawal is allowed and the verified hint is hidden.
    idCard("checking");
    cash = withdraw(wallet);
    assertTrue(cash.findViewById(R.id.do_cash_btn).isClickable());
    assertEquals(View.GONE, cash.findViewById(R.id.verified_hint_lout).getVisibility());
  }

  @Test
  public void withdrawalRulesFromTheOlderBankCardView() {
    WithdrawCashActivity cash = withdraw(wallet(PointsShopTest.myTab()));
    // The view is built on the withdraw page as its context; its rules link opens
    // CashRulesActivity.
    BankCardView view = new BankCardView(cash);
    view.findViewById(R.id.cash_rules).performClick();
    CashRulesActivity rules = follow(CashRulesActivity.class);
    waitUntil("the rules", () -> text(rules, R.id.rules_text).startsWith("提现规则"));
  }
}
