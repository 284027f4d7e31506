/* Script of the article page (served at /wxpage/js/article.js). Wires the page to the app's
   JavaScript bridge "JSInvoker". */
(function () {
    function invoker() {
        return window.JSInvoker;
    }

    function imageUrls() {
        var imgs = document.querySelectorAll('img[data-preview]');
        var urls = [];
        for (var i = 0; i < imgs.length; i++) {
            urls.push(imgs[i].getAttribute('src'));
        }
        return urls;
    }

    function bindImages() {
        var imgs = document.querySelectorAll('img[data-preview]');
        for (var i = 0; i < imgs.length; i++) {
            (function (index) {
                imgs[index].addEventListener('click', function () {
                    if (invoker()) {
                        invoker().weixin_openImageList(JSON.stringify({index: index, array: imageUrls()}));
                    }
                });
            })(i);
        }
    }

    function bindComments() {
        var sid = document.body.getAttribute('data-sid') || '';
        var write = document.querySelectorAll('.js-write-comment');
        for (var i = 0; i < write.length; i++) {
            write[i].addEventListener('click', function () {
                if (invoker()) {
                    invoker().weixin_openSubmitComment(JSON.stringify({sid: sid}));
                }
            });
        }
        var all = document.querySelectorAll('.js-all-comment');
        for (var j = 0; j < all.length; j++) {
            all[j].addEventListener('click', function () {
                if (invoker()) {
                    invoker().weixin_openAllComment(JSON.stringify({sid: sid}));
                }
            });
        }
    }

    // Called by the app after a comment is sent: the page is loaded again with the new comment.
    window.Chapter = {
        refreshBlockComment: function () {
            window.location.reload();
        }
    };

    // Called by the app when the page comes back to the front.
    window.setflashfocus = function () {
    };

    document.addEventListener('DOMContentLoaded', function () {
        bindImages();
        bindComments();
    });
})();
