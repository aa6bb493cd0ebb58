// Hooks between the pages in this folder and the native client screens.
// Native code calls Steply.Core.* (through loadUrl("javascript:...")); the pages call back the
// interfaces the screens register: SteplyNative (Steply.JavascriptInterface) and AndroidNative
// (NativeBrowser, Main or UploadPhoto's interface).
var Steply = {};

Steply.Core = {
    PAGES: 'file:///android_asset/steply/',

    // The element the context menu acts on.
    item: null,

    // Called by NativeBrowser.onRestart and onDestroy: these pages hold nothing to renew or save.
    restart: function () {},
    exit: function () {},

    refreshPage: function () {
        location.reload();
    },

    startFindFriendsPage: function () {
        AndroidNative.startActivity(Steply.Core.PAGES + 'find_friends.html', '01000');
    },

    startUserSettingsPage: function () {
        AndroidNative.startActivity(Steply.Core.PAGES + 'user_settings.html', '01000');
    },

    // After the profile picture upload (NativeBrowser.onImageSelected).
    onImageUploaded: function () {
        AndroidNative.toast('Profile picture sent.');
    },

    // buttons: copy, share, report, delete, each '1' or '0'.
    openItemMenu: function (el, buttons) {
        Steply.Core.item = el;
        AndroidNative.openContextMenu(buttons);
    },

    // 0 copy, 1 share, 2 report, 3 delete (NativeBrowser.onContextItemSelected).
    onContextItemSelected: function (i) {
        var el = Steply.Core.item, text = el ? el.textContent : '';
        if (!el) return;
        if (i == 0) AndroidNative.copyToClipboard(text);
        else if (i == 1) AndroidNative.shareText(text, 'Share');
        else if (i == 2) AndroidNative.toast('Reported.');
        else if (i == 3) el.parentNode.removeChild(el);
    },

    openPage: function (name, menuButtons) {
        AndroidNative.startActivity(Steply.Core.PAGES + name, menuButtons);
    },

    // splash.html: empty fields are refused; the credentials go to Steply.logUserIn, which
    // goes on with what was asked and closes this screen.
    signIn: function (form) {
        var username = form.username.value.trim(), password = form.password.value;
        if (username == '' || password == '') {
            AndroidNative.showAlertDialog('Please enter your username and password.');
        } else {
            SteplyNative.logUserIn(username, password, btoa(username + ':' + password));
        }
        return false;
    },

    focus: function (el) {
        el.focus();
        AndroidNative.focusWebView();
        AndroidNative.showSoftInput();
    },

    // upload.html: share flags in the order UploadPhotoService reads them.
    SHARE_TO: ['facebook', 'twitter', 'tumblr', 'weibo', 'flickr', 'posterous'],

    showUploadImage: function (img) {
        img.src = 'file://' + AndroidNative.getUploadImagePath();
        img.style.webkitTransform = 'rotate(' + AndroidNative.getUploadImageOrientation() + 'deg)';
    },

    upload: function (form) {
        var options = '';
        for (var i = 0; i < Steply.Core.SHARE_TO.length; i++) {
            options += form[Steply.Core.SHARE_TO[i]].checked ? '1' : '0';
        }
        AndroidNative.uploadPhoto(form.description.value, options);
        return false;
    },

    showUsername: function (el) {
        el.textContent = '@' + SteplyNative.getUsername();
    }
};

// Main's tabs share one page: the tag names the section to show.
Steply.Core.Main = {
    switchTab: function (tag) {
        var tabs = document.querySelectorAll('.tab');
        for (var i = 0; i < tabs.length; i++) {
            tabs[i].style.display = tabs[i].id == tag ? 'block' : 'none';
        }
        window.scrollTo(0, 0);
    },

    backToTop: function () {
        window.scrollTo(0, 0);
    }
};

window.addEventListener('load', function () {
    AndroidNative.onPageFinished();
});
