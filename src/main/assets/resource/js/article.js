/* Script of the article page (served at /wxpage/js/article.js). Wires the page to the app's
   JavaScript bridge "JSInvoker". */
(function () {
    function invoker() {
        return window.JSInvoker;
    }

    // The page's pictures carry their address in data-src (the in-app server points it at itself).
    function imageUrls() {
        var imgs = document.querySelectorAll('img[data-src]');
        var urls = [];
        for (var i = 0; i < imgs.length; i++) {
            urls.push(imgs[i].getAttribute('data-src'));
        }
        return urls;
    }

    function bindImages() {
        var imgs = document.querySelectorAll('img[data-src]');
        for (var i = 0; i < imgs.length; i++) {
            imgs[i].src = imgs[i].getAttribute('data-src');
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
        var block = document.getElementById('comment');
        var sid = (block && block.getAttribute('data-sid')) || '';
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
        var replies = document.querySelectorAll('.js-reply-comment');
        for (var k = 0; k < replies.length; k++) {
            replies[k].addEventListener('click', function () {
                if (invoker()) {
                    invoker().weixin_replyComment(JSON.stringify({topicId: Number(this.getAttribute('data-topic-id')),
                        replyId: Number(this.getAttribute('data-reply-id')), replyNickname: this.getAttribute('data-nickname')}));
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
