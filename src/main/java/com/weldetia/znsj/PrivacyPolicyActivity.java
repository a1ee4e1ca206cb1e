/*
 * Shows a fixed Chinese-language privacy policy in a scrolling text view when the activity is
 * created. The layout is inflated first, then its text view is made scrollable and filled with a
 * single string literal built by concatenation. There is no other state, input or interaction.
 */
package com.weldetia.znsj;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

/**
 * Has no fields and overrides only creation, so a configuration change simply rebuilds the view
 * and reapplies the same text.
 */
public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android throws SuperNotCalledException if an activity's onCreate skips this superclass
        // call.
        super.onCreate(savedInstanceState);
        // The content view must be set before findViewById, otherwise the lookup below finds no
        // view and tv would be null.
        setContentView(R.layout.activity_privacy_policy);
        // Relies on the layout containing a TextView with this id; if it is missing, tv is null
        // and the next line throws.
        TextView tv = findViewById(R.id.text);
        tv.setMovementMethod(ScrollingMovementMethod.getInstance()); // 设置TextView可滚动（复杂文本、大段文本都需要设置该属性使其滚动）
        // Each section is separated by paired newline characters, so paragraphs appear with a
        // blank line between them. The text is written inline rather than loaded from string
        // resources, so changing it means changing this code.
        tv.setText(
                "智能圣君尊重并保护所有使用服务用户的个人隐私权。为了给您提供更准确、更有个性化的服务，智能圣君会按照本隐私权政策的规定使用和披露您的个人信息。但智能圣君将以高度的勤勉、审慎义务对待这些信息。除本隐私权政策另有规定外，在未征得您事先许可的情况下，智能圣君不会将这些信息对外披露或向第三方提供。智能圣君会不时更新本隐私权政策。 您在同意智能圣君服务使用协议之时，即视为您已经同意本隐私权政策全部内容。本隐私权政策属于智能圣君服务使用协议不可分割的一部分。 \n" +
                        "\n1. 适用范围 \n\na) 在您注册智能圣君帐号时，您根据智能圣君要求提供的个人注册信息； \n" +
                        "\nb) 在您使用智能圣君网络服务，或访问智能圣君平台网页时，智能圣君自动接收并记录的您的浏览器和计算机上的信息，包括但不限于您的IP地址、浏览器的类型、使用的语言、访问日期和时间、软硬件特征信息及您需求的网页记录等数据； \n" +
                        "\nc) 智能圣君通过合法途径从商业伙伴处取得的用户个人数据。 \n" +
                        "\n您了解并同意，以下信息不适用本隐私权政策： \n" +
                        "\na) 您在使用智能圣君平台提供的搜索服务时输入的关键字信息； \n" +
                        "\nb) 智能圣君收集到的您在智能圣君发布的有关信息数据，包括但不限于参与活动、成交信息及评价详情； \n" +
                        "\nc) 违反法律规定或违反智能圣君规则行为及智能圣君已对您采取的措施。 \n" +
                        "\n2. 信息使用 \n" +
                        "\na) 智能圣君不会向任何无关第三方提供、出售、出租、分享或交易您的个人信息，除非事先得到您的许可，或该第三方和智能圣君（含智能圣君关联公司）单独或共同为您提供服务，且在该服务结束后，其将被禁止访问包括其以前能够访问的所有这些资料。 \n" +
                        "\nb) 智能圣君亦不允许任何第三方以任何手段收集、编辑、出售或者无偿传播您的个人信息。任何智能圣君平台用户如从事上述活动，一经发现，智能圣君有权立即终止与该用户的服务协议。 \n" +
                        "\nc) 为服务用户的目的，智能圣君可能通过使用您的个人信息，向您提供您感兴趣的信息，包括但不限于向您发出产品和服务信息，或者与智能圣君合作伙伴共享信息以便他们向您发送有关其产品和服务的信息（后者需要您的事先同意）。 \n" +
                        "\n3. 信息披露 \n" +
                        "\n在如下情况下，智能圣君将依据您的个人意愿或法律的规定全部或部分的披露您的个人信息： \n" +
                        "\na) 经您事先同意，向第三方披露； \n" +
                        "\nb) 为提供您所要求的产品和服务，而必须和第三方分享您的个人信息； \n" +
                        "\nc) 根据法律的有关规定，或者行政或司法机构的要求，向第三方或者行政、司法机构披露；\n" +
                        "\nd) 如您出现违反中国有关法律、法规或者智能圣君服务协议或相关规则的情况，需要向第三方披露；  \n" +
                        "\ne) 如您是适格的知识产权投诉人并已提起投诉，应被投诉人要求，向被投诉人披露，以便双方处理可能的权利纠纷；\n" +
                        "\nf) 在智能圣君平台上创建的某一交易中，如交易任何一方履行或部分履行了交易义务并提出信息披露请求的，智能圣君有权决定向该用户提供其交易对方的联系方式等必要信息，以促成交易的完成或纠纷的解决。  \n" +
                        "\ng) 其它智能圣君根据法律、法规或者网站政策认为合适的披露。  \n" +
                        "\n4. 信息存储和交换  \n" +
                        "\n智能圣君收集的有关您的信息和资料将保存在智能圣君及（或）其关联公司的服务器上，这些信息和资料可能传送至您所在国家、地区或智能圣君收集信息和资料所在地的境外并在境外被访问、存储和展示。 \n" +
                        "\n5. Cookie的使用 \n" +
                        "\na) 在您未拒绝接受cookies的情况下，智能圣君会在您的计算机上设定或取用cookies\n" +
                        "\n，以便您能登录或使用依赖于cookies的智能圣君平台服务或功能。智能圣君使用cookies可为您提供更加周到的个性化服务，包括推广服务。  b) 您有权选择接受或拒绝接受cookies。您可以通过修改浏览器设置的方式拒绝接受cookies。但如果您选择拒绝接受cookies，则您可能无法登录或使用依赖于cookies的智能圣君网络服务或功能。 \n" +
                        "\nc) 通过智能圣君所设cookies所取得的有关信息，将适用本政策。  \n" +
                        "\n6. 信息安全  \n" +
                        "\na) 智能圣君帐号均有安全保护功能，请妥善保管您的用户名及密码信息。智能圣君将通过对用户密码进行加密等安全措施确保您的信息不丢失，不被滥用和变造。尽管有前述安全措施，但同时也请您注意在信息网络上不存在“完善的安全措施”。  \n" +
                        "\nb) 在使用智能圣君网络服务进行网上交易时，您不可避免的要向交易对方或潜在的交易对方披露自己的个人信息，如联络方式或者邮政地址。请您妥善保护自己的个人信息，仅在必要的情形下向他人提供。如您发现自己的个人信息泄密，尤其是智能圣君用户名及密码发生泄露，请您立即联络智能圣君客服，以便智能圣君采取相应措施。");
    }

}
